/*
 * Checks, under Robolectric, that registerVolumeChangeReceiver turns a system volume broadcast
 * into player state. On a broadcast it writes the music stream's level as a fraction of its
 * maximum, shows the volume HUD, hides the brightness HUD and bumps the trigger counter.
 * Registering marks the player active in PlayerGesturePlugin.VolumeNotifier, and the returned
 * disposer clears that flag; after that, broadcasts leave the counter alone.
 */
package com.ixnonex.aniverse.player

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VolumeChangeReceiverTest {
    @Test
    fun hardwareVolumeChangeShowsTheVolumeHudUntilThePlayerIsDisposed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volume = mutableFloatStateOf(0f)
        val volumeHud = mutableStateOf(false)
        // Starts true so the test can see a volume change hide the brightness HUD.
        val brightnessHud = mutableStateOf(true)
        val trigger = mutableIntStateOf(0)
        val disposer = registerVolumeChangeReceiver(context, volume, volumeHud, brightnessHud, trigger)
        assertTrue(PlayerGesturePlugin.VolumeNotifier.isPlayerActive)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        context.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        // Broadcasts are delivered on the main looper, which Robolectric keeps paused until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        // Worked through, a maximum of 15 would give 15 / 2 = 7 and an expected 7/15 ≈ 0.467; the
        // expected value uses the same integer division as the level that was set.
        assertEquals((max / 2).toFloat() / max, volume.floatValue, 0.001f)
        assertEquals(Triple(true, false, 1), Triple(volumeHud.value, brightnessHud.value, trigger.intValue))

        disposer.dispose()
        assertFalse(PlayerGesturePlugin.VolumeNotifier.isPlayerActive)
        context.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        // Still 1, so the disposed receiver no longer reacts to the broadcast.
        assertEquals(1, trigger.intValue)
    }
}
