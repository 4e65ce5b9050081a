package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

/**
 * isSelected and vol are fixed when this is built, so it must be rebuilt when either one changes.
 */
internal class VolumeSelectClick(
    private val isSelected: Boolean,
    private val vol: String,
    private val selectedVolumeState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Tapping the selected volume again clears the selection
        selectedVolumeState.value = if (isSelected) null else vol
    }
}
