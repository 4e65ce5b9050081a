/*
 * Turns an AppNotification record into a posted Android notification. createNotificationChannel
 * makes sure the high-importance channel exists, and showNotification calls it before every post.
 * showNotification then checks that notifications are enabled and builds a tap intent that carries
 * routing extras. It loads avatar and image bitmaps with Coil on the IO dispatcher, picks a title,
 * adds an inline Reply action for dm, mention and reply types, picks an expanded style and posts.
 * One derived notifId serves as the notify id and as the request code of both PendingIntents, so a
 * repeat of the same record replaces its earlier notification.
 */
package com.ixnonex.aniverse.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.ixnonex.aniverse.MainActivity
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.data.supabase.AppNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless singleton: every call takes its Context and record as arguments.
 */
object ZenkaiNotificationHelper {

    // ─── CHANNEL SETUP ────────────────────────────────────────
    const val CHANNEL_ID   = "zenkai_notifications_v2"
    /**
     * The name, description and the settings below are applied only when no channel with
     * CHANNEL_ID exists yet, so changing them later has no effect on devices that already created
     * it.
     */
    const val CHANNEL_NAME = "ZENKAI Alerts & Mentions"
    const val CHANNEL_DESC = "Real-time alerts for community mentions, replies, announcements and direct messages"

    // ─── CREATE CHANNEL ───────────────────────────────────────
    fun createNotificationChannel(context: Context) {
        // If the service cannot be obtained as a NotificationManager, the method returns without
        // creating anything.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager ?: return
        // The lookup makes repeated calls cheap and harmless, since showNotification runs this for
        // every notification.
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
        if (channel == null) {
            val newChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description          = CHANNEL_DESC
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                enableVibration(true)
                // Android reads this pattern as alternating off and on durations: wait 0 ms,
                // vibrate 250, pause 150, vibrate 250.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                enableLights(true)
                lightColor = Color.RED
            }
            notificationManager.createNotificationChannel(newChannel)
        }
    }

    // ─── SHOW NOTIFICATION ────────────────────────────────────
    suspend fun showNotification(
        context: Context,
        notification: AppNotification
    ) {
        // The whole build runs inside this try, so a failed load or build drops the notification
        // instead of crashing the caller's coroutine.
        try {
            createNotificationChannel(context)
            val notificationManagerCompat = NotificationManagerCompat.from(context)

            // Check if notifications are enabled
            if (!notificationManagerCompat.areNotificationsEnabled()) return

            // Intent to open app on tap
            val intent = Intent(context, MainActivity::class.java).apply {
                // With both flags, an existing MainActivity on top of the stack is reused and
                // receives the extras through onNewIntent instead of a new instance being stacked.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The route is chosen by type: "reply" and "mention" go to community, "dm" to
                // direct_chat, and any other type to notifications.
                val baseRoute = when (notification.type) {
                    "reply", "mention" -> "community"
                    "dm"               -> "direct_chat"
                    else               -> "notifications"
                }
                putExtra("route", baseRoute)
                putExtra("notification_id", notification.id)
                if (!notification.channel.isNullOrBlank()) {
                    putExtra("channel", notification.channel)
                }
                // The sender is preferred, with the target as fallback, and the same value is
                // written under both extra keys.
                val partnerId = notification.senderId ?: notification.targetId
                if (!partnerId.isNullOrBlank()) {
                    putExtra("partner_user_id", partnerId)
                    putExtra("target_id", partnerId)
                }
                if (!notification.actionUrl.isNullOrBlank()) {
                    putExtra("action_url", notification.actionUrl)
                }
            }

            // A non-blank id gives a stable code, which may be negative, so the same id posted
            // twice replaces the earlier notification. Different ids with equal hashCodes share a
            // slot. A blank id uses the current millis truncated to Int and masked to a
            // non-negative value.
            val notifId = if (notification.id.isNotBlank()) notification.id.hashCode() else (System.currentTimeMillis().toInt() and Int.MAX_VALUE)

            // FLAG_UPDATE_CURRENT makes a later post with the same notifId overwrite the stored
            // extras instead of reusing stale ones.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notifId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Download sender avatar bitmap if present
            var avatarBitmap: Bitmap? = null
            if (!notification.senderAvatar.isNullOrBlank() || notification.id.startsWith("welcome_")) {
                avatarBitmap = withContext(Dispatchers.IO) {
                    try {
                        val loader = ImageLoader(context)
                        // An avatar that contains the welcome_nano_banana marker, or any id
                        // starting with "welcome_", loads the bundled drawable. Any other
                        // non-blank avatar is loaded as given.
                        val model = if (!notification.senderAvatar.isNullOrBlank() && !notification.senderAvatar.contains("welcome_nano_banana")) {
                            notification.senderAvatar
                        } else if (notification.senderAvatar?.contains("welcome_nano_banana") == true || notification.id.startsWith("welcome_")) {
                            R.drawable.welcome_nano_banana
                        } else {
                            notification.senderAvatar ?: ""
                        }
                        val request = ImageRequest.Builder(context)
                            .data(model)
                            .build()
                        // execute suspends until the load ends. A non-success result, or any
                        // exception caught below, yields null, and the notification is still
                        // posted without a large icon.
                        val result = loader.execute(request)
                        if (result is SuccessResult) {
                            result.image.toBitmap()
                        } else null
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            // Download image bitmap if applicable
            var imageBitmap: Bitmap? = null
            if (!notification.imageUrl.isNullOrBlank() || notification.id.startsWith("welcome_")) {
                imageBitmap = withContext(Dispatchers.IO) {
                    try {
                        val loader = ImageLoader(context)
                        // The source is chosen the same way as for the avatar, but using imageUrl.
                        val model = if (!notification.imageUrl.isNullOrBlank() && !notification.imageUrl.contains("welcome_nano_banana")) {
                            notification.imageUrl
                        } else if (notification.imageUrl?.contains("welcome_nano_banana") == true || notification.id.startsWith("welcome_")) {
                            R.drawable.welcome_nano_banana
                        } else {
                            notification.imageUrl ?: ""
                        }
                        val request = ImageRequest.Builder(context)
                            .data(model)
                            .build()
                        val result = loader.execute(request)
                        if (result is SuccessResult) {
                            result.image.toBitmap()
                        } else null
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            // Determine premium titles based on type
            val notifTitle = when {
                // An explicit title always wins. For example, type "reply" with no title and no
                // senderName gives "↩️ Someone replied to you".
                !notification.title.isNullOrBlank() -> notification.title
                notification.type == "dm" -> "💬 ${notification.senderName ?: "Otaku"} (Direct Message)"
                else -> when (notification.type) {
                    "mention" -> "💬 ${notification.senderName ?: "Someone"} mentioned you"
                    "reply"   -> "↩️ ${notification.senderName ?: "Someone"} replied to you"
                    "announcement" -> "📢 ZENKAI Announcement"
                    "admin" -> "🛡️ Message from ZENKAI Staff"
                    "reward" -> "🎁 Special Reward Available!"
                    "update" -> "⚡ New Update Available"
                    else -> "🔔 ZENKAI Notification"
                }
            }

            // Priority and defaults only take effect on devices without channels. On newer ones
            // the channel's importance and vibration apply.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_zenkai_notification)
                .setColor(0xFFE11D48.toInt())
                .setContentTitle(notifTitle)
                .setContentText(notification.message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Add Reply Action for direct messages, mentions and replies
            if (notification.type == "dm" || notification.type == "mention" || notification.type == "reply") {
                // Without a sender or target id there is no one to reply to, so no Reply action is
                // added.
                val targetIdPart = notification.senderId ?: notification.targetId
                if (!targetIdPart.isNullOrBlank()) {
                    // Typed text is delivered in the RemoteInput results under this key.
                    val remoteInput = RemoteInput.Builder("key_text_reply")
                        .setLabel("Reply to ${notification.senderName ?: "Otaku"}...")
                        .build()

                    val replyIntent = Intent(context, DirectReplyReceiver::class.java).apply {
                        putExtra("extra_notif_id", notifId)
                        putExtra("extra_target_user_id", targetIdPart)
                        putExtra("extra_target_name", notification.senderName ?: "Otaku")
                        putExtra("extra_channel", notification.channel ?: "")
                        // A missing target or channel is sent as an empty string rather than left
                        // out.
                        putExtra("extra_reply_to_id", notification.targetId ?: "")
                        putExtra("extra_notif_type", notification.type)
                    }

                    // FLAG_MUTABLE is needed so the system can insert the RemoteInput results into
                    // this intent. It shares notifId with the activity intent, but broadcast and
                    // activity PendingIntents are kept apart.
                    val replyPendingIntent = PendingIntent.getBroadcast(
                        context,
                        notifId,
                        replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )

                    val replyAction = NotificationCompat.Action.Builder(
                        android.R.drawable.ic_menu_send,
                        "Reply",
                        replyPendingIntent
                    )
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build()

                    builder.addAction(replyAction)
                }
            }

            // Apply BigPictureStyle if there's an image, otherwise BigTextStyle
            if (imageBitmap != null) {
                // A loaded image gets BigPictureStyle, with the message repeated as summary text
                // because the picture replaces the expanded body.
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .setBigContentTitle(notifTitle)
                        .setSummaryText(notification.message)
                )
            } else {
                // Without an image, the full message is shown expanded, summarised by the sender
                // name or "ZENKAI".
                builder.setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(notification.message)
                        .setSummaryText(notification.senderName ?: "ZENKAI")
                )
            }

            // Set avatar icon if available
            if (avatarBitmap != null) {
                // The avatar appears as the large icon only when its load succeeded.
                builder.setLargeIcon(avatarBitmap)
            }

            // Posting under notifId replaces any earlier notification with the same id.
            notificationManagerCompat.notify(notifId, builder.build())
        } catch (e: SecurityException) {
            // No notification permission — silently fail
        } catch (e: Exception) {
            // A SecurityException, such as one thrown when posting is not permitted, is swallowed
            // silently above. Any other failure is only printed.
            e.printStackTrace()
        }
    }
}
