/*
 * Releases the background player held in the shared state when the effect is disposed, then clears
 * that state.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class BackgroundPlayerDisposer(
    private val bgExoPlayerDelegate: androidx.compose.runtime.MutableState<androidx.media3.exoplayer.ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        bgExoPlayerDelegate.value?.release()
        bgExoPlayerDelegate.value = null
    }
}
