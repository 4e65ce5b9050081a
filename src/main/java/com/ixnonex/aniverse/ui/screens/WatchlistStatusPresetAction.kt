package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

/** Appends the preset to the tags list. */
internal class WatchlistStatusPresetAction(
    private val preset: String,
    private val tagsState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Builds a new list so the state registers a change; repeated presets are not filtered.
        tagsState.value = tagsState.value + preset
    }
}
