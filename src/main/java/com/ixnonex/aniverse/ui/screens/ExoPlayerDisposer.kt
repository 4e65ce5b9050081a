/*
 * Releases the wrapped ExoPlayer when a Compose DisposableEffect returning this object is
 * disposed.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposer(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
