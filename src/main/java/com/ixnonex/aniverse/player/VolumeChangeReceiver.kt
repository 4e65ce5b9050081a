package com.ixnonex.aniverse.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Keeps the HUD in step with volume changes made outside the player's gestures, such as hardware
 * buttons.
 */
private class VolumeChangeReceiver(
    private val context: Context,
    private val currentVolumeFraction: MutableFloatState,
    private val showVolumeHud: MutableState<Boolean>,
    private val showBrightnessHud: MutableState<Boolean>,
    private val hudResetTrigger: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
            // Reads the level from the system rather than the intent extras, so the fraction
            // always matches the current stream volume.
            currentVolumeFraction.floatValue = PlayerGesturePlugin.getVolumeFraction(context)
            showVolumeHud.value = true
            // Hides the brightness HUD so only one overlay shows at once.
            showBrightnessHud.value = false
            // Bumping the trigger restarts the HUD hide timer.
            hudResetTrigger.intValue = hudResetTrigger.intValue + 1
        }
    }
}
