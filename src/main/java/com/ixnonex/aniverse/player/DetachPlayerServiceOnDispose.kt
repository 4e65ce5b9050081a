/*
 * Detaches the shared player holder and sends the detach action to PlayerNotificationService when
 * the effect is disposed. It does not touch any ExoPlayer or Discord presence.
 */
package com.ixnonex.aniverse.player

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import com.ixnonex.aniverse.service.ActivePlayerHolder
import com.ixnonex.aniverse.service.PlayerNotificationService

private class DetachPlayerServiceOnDispose(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        ActivePlayerHolder.detach()
        val intent = Intent(context, PlayerNotificationService::class.java).apply {
            action = "com.ixnonex.aniverse.action.DETACH_PLAYER"
        }
        // Any exception from starting the service is swallowed.
        try {
            context.startService(intent)
        } catch (e: Exception) {
        }
    }
}
