package com.ixnonex.aniverse.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import kotlin.math.roundToInt

/**
 * Device side of the swipe gestures: media volume and window brightness as fractions 0..1.
 */
object PlayerGesturePlugin {

    fun getVolumeFraction(context: Context): Float {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }

    fun setVolumeFraction(context: Context, fraction: Float) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (fraction.coerceIn(0f, 1f) * max).roundToInt(), 0)
    }

    /** The window's own brightness, or the system setting while the window follows it. */
    fun getBrightnessFraction(activity: Activity): Float {
        val windowBrightness = activity.window.attributes.screenBrightness
        if (windowBrightness >= 0f) return windowBrightness
        return Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
    }

    fun setBrightnessFraction(activity: Activity, fraction: Float) {
        val params = activity.window.attributes
        params.screenBrightness = fraction.coerceIn(0.01f, 1f)
        activity.window.attributes = params
    }

    /** Whether a player is on screen, and who hears of volume changes while it is. */
    object VolumeNotifier {
        @Volatile
        var isPlayerActive = false
            private set

        @Volatile
        var onVolumeChanged: ((Float) -> Unit)? = null
            private set

        fun setPlayerActive(active: Boolean) {
            isPlayerActive = active
        }

        fun setOnVolumeChanged(listener: ((Float) -> Unit)?) {
            onVolumeChanged = listener
        }
    }
}
