/*
 * Undoes the player's setup when the Compose effect leaves. It marks the player inactive for
 * volume notifications, drops the volume callback, resets picture-in-picture params when the
 * context is a ComponentActivity and unregisters the broadcast receiver.
 */
package com.ixnonex.aniverse.player

class PlayerDisposer(
    private val context: android.content.Context,
    private val receiver: android.content.BroadcastReceiver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        PlayerGesturePlugin.VolumeNotifier.setPlayerActive(false)
        PlayerGesturePlugin.VolumeNotifier.setOnVolumeChanged(null)
        (context as? androidx.activity.ComponentActivity)?.let { activity ->
            com.ixnonex.aniverse.MainActivity.updatePipParams(activity, false)
        }
        // Ignore failure if the receiver is no longer registered
        try { context.unregisterReceiver(receiver) } catch (e: Exception) {}
    }
}
