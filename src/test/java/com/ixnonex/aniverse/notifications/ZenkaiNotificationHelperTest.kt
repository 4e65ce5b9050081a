/*
 * Posts AppNotification values through ZenkaiNotificationHelper and inspects the result in
 * Robolectric's shadow NotificationManager, where each is filed under the hash code of its id. The
 * DM test checks the channel, the title built from the sender name, the tap intent's route extras
 * for MainActivity and the inline reply action aimed at DirectReplyReceiver. The announcement test
 * serves a 40 by 30 PNG over a loopback HttpServer and checks that the picture is loaded from
 * imageUrl.
 */
package com.ixnonex.aniverse.notifications

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.ixnonex.aniverse.MainActivity
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ZenkaiNotificationHelperTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dmIsPostedOnItsChannelWithTheRouteExtrasAndAReplyAction() = runBlocking {
        val dm = AppNotification(id = "n1", type = "dm", message = "hi", senderId = "u2", senderName = "Mika", channel = "dm_u1_u2")
        ZenkaiNotificationHelper.showNotification(context, dm)

        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The notification id is the hash code of the string id, and the reply intent below is
        // expected to carry the same number.
        val posted = manager.getNotification("n1".hashCode())
        assertEquals(ZenkaiNotificationHelper.CHANNEL_ID, posted.channelId)
        assertEquals("💬 Mika (Direct Message)", posted.extras.getString(NotificationCompat.EXTRA_TITLE))

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("direct_chat", tap.getStringExtra("route"))
        assertEquals("u2", tap.getStringExtra("partner_user_id"))
        assertEquals("dm_u1_u2", tap.getStringExtra("channel"))

        val reply = NotificationCompat.getAction(posted, 0)!!
        // Exactly one remote input, keyed by KEY_TEXT_REPLY, which is the key DirectReplyReceiver
        // reads the typed text from.
        assertEquals(DirectReplyReceiver.KEY_TEXT_REPLY, reply.remoteInputs!!.single().resultKey)
        val replyIntent = shadowOf(reply.actionIntent).savedIntent
        assertEquals("u2", replyIntent.getStringExtra(DirectReplyReceiver.EXTRA_TARGET_USER_ID))
        assertEquals("n1".hashCode(), replyIntent.getIntExtra(DirectReplyReceiver.EXTRA_NOTIFICATION_ID, 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun announcementShowsThePictureAtItsImageUrl() = runBlocking {
        // Native graphics set themselves up on their first call, which aborts the JVM when it comes
        // from Coil's decoding thread: made here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // An all-black 40 by 30 PNG encoded with ImageIO; its size is what the final check
        // compares.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/banner.png") { ex ->
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val news = AppNotification(id = "n2", type = "announcement", message = "New season", imageUrl = "http://127.0.0.1:${server.address.port}/banner.png")
            // The server is stopped as soon as this returns, so the image must already have been
            // fetched by the time showNotification finishes.
            ZenkaiNotificationHelper.showNotification(context, news)
        } finally {
            server.stop(0)
        }

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("n2".hashCode())
        // EXTRA_PICTURE holds the big-picture bitmap, and its 40 by 30 size shows it was decoded
        // from the served PNG.
        val picture = posted.extras.getParcelable(NotificationCompat.EXTRA_PICTURE, Bitmap::class.java)!!
        assertEquals(40 to 30, picture.width to picture.height)
    }
}
