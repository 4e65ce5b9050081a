package com.ixnonex.aniverse.ui.screens

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Releases a failed player and drops the background player state if it was that player
class PlayerErrorListener internal constructor(
    private val player: ExoPlayer,
    private val bgExoPlayerDelegate: androidx.compose.runtime.MutableState<ExoPlayer?>,
    private val bgVideoUrlDelegate: androidx.compose.runtime.MutableState<String?>
) : Player.Listener {
    /**
     * Runs for any player this listener is attached to; the stop and release happen before the
     * ownership check, so a failed foreground player is released too.
     */
    override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
        // Release the broken player
        try { player.stop(); player.release() } catch (_: Exception) {}
        // Only clear state for the background player
        if (bgExoPlayerDelegate.value == player) {
            // Clearing both values keeps the stored URL from outliving its player.
            bgExoPlayerDelegate.value = null
            bgVideoUrlDelegate.value = null
        }
    }
}
