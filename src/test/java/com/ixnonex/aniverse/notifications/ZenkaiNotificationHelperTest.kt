package com.ixnonex.aniverse.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.ixnonex.aniverse.MainActivity
import com.ixnonex.aniverse.data.supabase.AppNotification
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenkaiNotificationHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dmIsPostedOnItsChannelWithTheRouteExtrasAndAReplyAction() = runBlocking {
        val dm = AppNotification(id = "n1", type = "dm", message = "hi", senderId = "u2", senderName = "Mika", channel = "dm_u1_u2")
        ZenkaiNotificationHelper.showNotification(context, dm)

        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val posted = manager.getNotification("n1".hashCode())
        assertEquals(ZenkaiNotificationHelper.CHANNEL_ID, posted.channelId)
        assertEquals("💬 Mika (Direct Message)", posted.extras.getString(NotificationCompat.EXTRA_TITLE))

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("direct_chat", tap.getStringExtra("route"))
        assertEquals("u2", tap.getStringExtra("partner_user_id"))
        assertEquals("dm_u1_u2", tap.getStringExtra("channel"))

        val reply = NotificationCompat.getAction(posted, 0)!!
        assertEquals(DirectReplyReceiver.KEY_TEXT_REPLY, reply.remoteInputs!!.single().resultKey)
        val replyIntent = shadowOf(reply.actionIntent).savedIntent
        assertEquals("u2", replyIntent.getStringExtra(DirectReplyReceiver.EXTRA_TARGET_USER_ID))
        assertEquals("n1".hashCode(), replyIntent.getIntExtra(DirectReplyReceiver.EXTRA_NOTIFICATION_ID, 0))
    }
}
