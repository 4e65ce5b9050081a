/*
 * Mirrors system volume changes into the player's Compose state so the volume HUD can show.
 * registerVolumeChangeReceiver builds the receiver, registers it non-exported for the
 * volume-changed action, flags the player active on the volume notifier and returns a
 * PlayerDisposer holding the context and receiver. Each matching broadcast shows the volume HUD
 * and hides the brightness HUD.
 */
package com.ixnonex.aniverse.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Writes only to the states passed in by the caller and keeps no state of its own.
 */
private class VolumeChangeReceiver(
    private val context: Context,
    private val currentVolumeFraction: MutableFloatState,
    private val showVolumeHud: MutableState<Boolean>,
    private val showBrightnessHud: MutableState<Boolean>,
    private val hudResetTrigger: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent or any other action leaves every state untouched.
        if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
            // Reads the current level rather than intent extras.
            currentVolumeFraction.floatValue = PlayerGesturePlugin.getVolumeFraction(context)
            showVolumeHud.value = true
            showBrightnessHud.value = false
            // Bumping the trigger restarts the HUD hide timer.
            hudResetTrigger.intValue = hudResetTrigger.intValue + 1
        }
    }
}

/**
 * Registers the receiver for as long as the player is on screen; the returned PlayerDisposer
 * unregisters it and marks the player inactive again.
 */
internal fun registerVolumeChangeReceiver(
    context: Context,
    currentVolumeFraction: MutableFloatState,
    showVolumeHud: MutableState<Boolean>,
    showBrightnessHud: MutableState<Boolean>,
    hudResetTrigger: MutableIntState,
): PlayerDisposer {
    val receiver = VolumeChangeReceiver(context, currentVolumeFraction, showVolumeHud, showBrightnessHud, hudResetTrigger)
    ContextCompat.registerReceiver(
        context, receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED
    )
    PlayerGesturePlugin.VolumeNotifier.setPlayerActive(true)
    return PlayerDisposer(context, receiver)
}
