package com.ixnonex.aniverse.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * DirectReplyReceiver — handles inline reply actions from notifications.
 *
 * Flow:
 *  1. User expands the notification and types a reply.
 *  2. Android delivers the PendingIntent with the RemoteInput text attached.
 *  3. This BroadcastReceiver picks it up from the background.
 *  4. It executes a suspend function on Supabase from Dispatchers.IO.
 *  5. It posts a "Sent" confirmation using the same notification ID.
 *
 * Notification types handled here:
 *   • DM notifications  (channel starts with "dm_")  → sends a direct message
 *   • Community mentions (channel is a slug, e.g., "general") → sends a community msg
 *
 * Extras expected on the Intent:
 *   EXTRA_NOTIFICATION_ID  (Int)
 *   EXTRA_TARGET_USER_ID   (String — the recipient)
 *   EXTRA_TARGET_NAME      (String — name shown in confirmation)
 *   EXTRA_CHANNEL          (String — community channel slug or "dm_xxx")
 *   EXTRA_REPLY_TO_ID      (String — optional quoted message ID)
 *   EXTRA_NOTIF_TYPE       (String — "dm" | "mention")
 */
class DirectReplyReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_NOTIFICATION_ID = "extra_notif_id"
        const val EXTRA_TARGET_USER_ID  = "extra_target_user_id"
        const val EXTRA_TARGET_NAME     = "extra_target_name"
        const val EXTRA_CHANNEL         = "extra_channel"
        const val EXTRA_REPLY_TO_ID     = "extra_reply_to_id"
        const val EXTRA_NOTIF_TYPE      = "extra_notif_type"

        const val KEY_TEXT_REPLY = "key_text_reply"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val replyText   = remoteInput?.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim()

        val notifId      = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val targetUserId = intent.getStringExtra(EXTRA_TARGET_USER_ID) ?: ""
        val targetName   = intent.getStringExtra(EXTRA_TARGET_NAME)    ?: "Otaku"
        val channel      = intent.getStringExtra(EXTRA_CHANNEL)        ?: ""
        val replyToId    = intent.getStringExtra(EXTRA_REPLY_TO_ID)    ?: ""
        // A missing type is inferred from the channel, so a "dm_" channel counts as a DM even
        // without the extra.
        val notifType    = intent.getStringExtra(EXTRA_NOTIF_TYPE)     ?: (if (channel.startsWith("dm_")) "dm" else "mention")

        // Empty or whitespace-only replies and a missing recipient end here, before goAsync, so
        // nothing is sent and the original notification stays as it was.
        if (replyText.isNullOrBlank()) return
        if (targetUserId.isBlank()) return

        // goAsync keeps the broadcast alive past onReceive so the network send can finish; every
        // path must reach pendingResult.finish(), which the finally block guarantees even when a
        // send throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val supabase = SupabaseRepository()
                val storage  = StorageManager(context)
                val local    = storage.getUserProfile()

                // The signed-in Supabase user wins over the locally stored id; with neither, no
                // message is sent and no confirmation is posted.
                val senderUserId = supabase.currentUserId
                    ?: local.id?.takeIf { it.isNotBlank() }

                if (senderUserId != null) {
                    // A failed profile fetch falls back to local fields, so a reply still goes out
                    // offline-from-profile; only the send itself can abort the block.
                    val cloudProfile = try {
                        supabase.getProfile(senderUserId)
                    } catch (e: Exception) {
                        null
                    }
                    val displayName = cloudProfile?.displayName?.takeIf { it.isNotBlank() }
                        ?: local.displayName.takeIf { it.isNotBlank() }
                        ?: "Otaku"

                    val senderProfile = UserProfile(
                        id = senderUserId,
                        displayName = displayName,
                        username = cloudProfile?.username ?: local.username,
                        avatarUrl = cloudProfile?.avatarUrl ?: local.avatarUrl,
                        avatarDecorationId = cloudProfile?.avatarDecoration ?: local.avatarDecorationId,
                        avatarFrameId = cloudProfile?.avatarFrame ?: local.avatarFrameId,
                        textEffectId = cloudProfile?.textEffect ?: local.textEffectId,
                        streakCount = cloudProfile?.streakCount ?: local.streakCount
                    )

                    // Either signal marks a DM, so a "dm_" channel with a "mention" type still
                    // goes out as a direct message.
                    if (notifType == "dm" || channel.startsWith("dm_")) {
                        supabase.sendDirectMessage(
                            receiverId = targetUserId,
                            text = replyText,
                            senderProfile = senderProfile
                        )
                    } else {
                        // Community sends never target a "dm_" channel or a blank one; both
                        // collapse to "general", e.g. "" -> "general", "dm_ab" -> "general",
                        // "anime" -> "anime".
                        val safeChannel = channel.ifBlank { "general" }.takeIf { !it.startsWith("dm_") } ?: "general"
                        supabase.sendCommunityMessage(
                            channel = safeChannel,
                            content = replyText,
                            profile = senderProfile,
                            replyToId = replyToId.takeIf { it.isNotBlank() },
                            replyToUsername = targetName.takeIf { it.isNotBlank() },
                            replyToUserId = targetUserId.takeIf { it.isNotBlank() }
                        )
                    }
                }

                val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Id 0 is the default when the extra is absent, so in that case no confirmation is
                // posted rather than overwriting an unrelated notification.
                if (notifManager != null && notifId != 0 && senderUserId != null) {
                    val replyTag = if (notifType == "dm" || channel.startsWith("dm_")) {
                        "💬 Replied to $targetName (DM)"
                    } else {
                        "💬 Replied to $targetName in #${channel.ifBlank { "general" }}"
                    }
                    
                    val confirmCard = NotificationCompat.Builder(context, "zenkai_notifications_v2")
                        .setSmallIcon(com.ixnonex.aniverse.R.drawable.ic_zenkai_notification)
                        .setColor(0xFFE11D48.toInt())
                        .setContentTitle(replyTag)
                        .setContentText("Sent: \"$replyText\"")
                        .setTimeoutAfter(3000L) // Automatically dismiss confirmation after 3s
                        .setAutoCancel(true)
                        .build()

                    // Posting under the original id replaces the reply notification in place,
                    // which also clears its pending reply spinner.
                    notifManager.notify(notifId, confirmCard)
                }

            } catch (e: Exception) {
                // Errors are only logged; the user sees no failure notice and the original
                // notification is left unchanged.
                e.printStackTrace()
            } finally {
                pendingResult.finish()
            }
        }
    }
}
