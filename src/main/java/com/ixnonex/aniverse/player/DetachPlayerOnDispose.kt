/*
 * Tears down playback when the owning composable effect is disposed. It detaches the shared player
 * holder, sends the detach action to PlayerNotificationService and clears Discord presence. It
 * then reports the last position, stops and releases the ExoPlayer, and nulls the shared state.
 */
package com.ixnonex.aniverse.player

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixnonex.aniverse.data.discord.DiscordRpcService
import com.ixnonex.aniverse.service.ActivePlayerHolder
import com.ixnonex.aniverse.service.PlayerNotificationService

internal class DetachPlayerOnDispose(
    private val context: Context,
    private val exoPlayerDelegate: MutableState<ExoPlayer?>,
    private val onProgressUpdate: (Long, Long) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        ActivePlayerHolder.detach()
        val intent = Intent(context, PlayerNotificationService::class.java).apply {
            action = "com.ixnonex.aniverse.action.DETACH_PLAYER"
        }
        // A failed service start is ignored so the rest of the teardown still runs.
        try {
            context.startService(intent)
        } catch (e: Exception) {
        }
        DiscordRpcService.clearPresence()
        exoPlayerDelegate.value?.let { player ->
            val position = player.currentPosition.coerceAtLeast(0L)
            val duration = player.duration.coerceAtLeast(0L)
            if (position > 0) onProgressUpdate(position, duration)
            player.clearMediaItems()
            player.stop()
            player.release()
        }
        exoPlayerDelegate.value = null
        DiscordRpcService.clearPresence()
    }
}
