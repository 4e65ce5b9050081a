package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the ExoPlayer instance when the effect leaves composition.
 */
internal class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * After release the player cannot be reused; a new instance is needed on recomposition.
     */
    override fun dispose() {
        player.release()
    }
}
