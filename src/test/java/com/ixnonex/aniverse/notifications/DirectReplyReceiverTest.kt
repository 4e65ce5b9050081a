/*
 * Builds an Intent carrying the reply extras and a RemoteInput result, broadcasts it, and polls
 * Robolectric's shadow NotificationManager for id 42 until a deadline. A saved UserProfile
 * supplies the sender. The test that saves none relies on Robolectric giving each test a fresh
 * application, so no profile is left over from the other test.
 */
package com.ixnonex.aniverse.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * With no back end the send fails quietly; the reply is still confirmed in place of the notification.
 * With no sender at all nothing is sent, and nothing is confirmed.
 */
@RunWith(RobolectricTestRunner::class)
class DirectReplyReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Sends a typed reply to notification 42 and returns what stands under that id within [waitMs]. */
    private fun replyAndWait(text: String, waitMs: Long): Notification? {
        val intent = Intent(context, DirectReplyReceiver::class.java)
            .putExtra(DirectReplyReceiver.EXTRA_NOTIFICATION_ID, 42)
            .putExtra(DirectReplyReceiver.EXTRA_TARGET_USER_ID, "u2")
            .putExtra(DirectReplyReceiver.EXTRA_TARGET_NAME, "Mika")
            .putExtra(DirectReplyReceiver.EXTRA_CHANNEL, "dm_u1_u2")
        // The text is attached the way the system delivers inline replies, under KEY_TEXT_REPLY,
        // so the receiver reads it through RemoteInput.
        val input = RemoteInput.Builder(DirectReplyReceiver.KEY_TEXT_REPLY).build()
        RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(DirectReplyReceiver.KEY_TEXT_REPLY, text) })

        context.sendBroadcast(intent)
        // Idling the main looper runs the receiver. The confirmation can appear later, which is
        // why the loop below keeps checking until waitMs runs out.
        shadowOf(Looper.getMainLooper()).idle()

        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + waitMs
        // Sleeps in 50 ms steps. A null return means nothing was posted under 42 before the
        // deadline.
        while (manager.getNotification(42) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return manager.getNotification(42)
    }

    @Test
    fun typedReplyIsAnsweredWithAConfirmationUnderTheSameId() {
        StorageManager(context).saveUserProfile(UserProfile(id = "u1"))
        val confirmation = replyAndWait(" hello ", 10_000)!!
        assertEquals("💬 Replied to Mika (DM)", confirmation.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The spaces around " hello " are trimmed in the confirmation text, which is wrapped in
        // quotes after "Sent: ".
        assertEquals("Sent: \"hello\"", confirmation.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun replyWithNoSenderIsNotConfirmed() {
        assertNull(replyAndWait("hello", 3_000))
    }
}
