/*
 * Tap handler that makes its episode the current one by writing its number into the shared int
 * state.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableIntState

internal class EpisodeSelectClick(
    private val epNum: Int,
    private val currentEpisode: MutableIntState
) : () -> Unit {
    override fun invoke() {
        currentEpisode.intValue = epNum
    }
}
