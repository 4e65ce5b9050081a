/*
 * Drives PlayerNotificationService through Robolectric's service controller. While
 * ActivePlayerHolder holds an ExoPlayer, a start command must put the service in the foreground
 * with a notification. Once the holder is detached, a start with the detach action must stop both
 * the foreground state and the service itself.
 */
package com.ixnonex.aniverse.service

import android.content.Context
import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerNotificationServiceTest {
    @Test
    fun keepsANotificationForTheAttachedPlayerUntilDetached() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val player = ExoPlayer.Builder(context).build()
        // Set before the service is created and started, so the first start command finds a player
        // to show.
        ActivePlayerHolder.player = player
        val controller = Robolectric.buildService(PlayerNotificationService::class.java).create()
        val service = controller.get()

        controller.withIntent(Intent(context, PlayerNotificationService::class.java)).startCommand(0, 1)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        ActivePlayerHolder.detach()
        assertNull(ActivePlayerHolder.player)
        controller.withIntent(Intent("com.ixnonex.aniverse.action.DETACH_PLAYER")).startCommand(0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        player.release()
    }
}
