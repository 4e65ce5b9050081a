/*
 * Keeps playback alive in the background as a foreground media service that shows an ongoing
 * notification titled with the current media. Each start command reads the player from
 * ActivePlayerHolder. A detach action, or an empty holder, removes the notification and stops the
 * service. Otherwise the notification is posted again under one fixed id. The notification channel
 * is created on the first build, and tapping the notification brings MainActivity forward.
 */
package com.ixnonex.aniverse.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ixnonex.aniverse.MainActivity

/**
 * Foreground media service: while a player sits in ActivePlayerHolder it keeps the app alive with
 * an ongoing notification; ACTION_DETACH_PLAYER (sent when the player screen leaves) removes it
 * and stops the service.
 */
class PlayerNotificationService : Service() {

    /**
     * The service is only started, never bound, so binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val player = ActivePlayerHolder.player
        // Checking the holder as well means a start that arrives after the player was cleared
        // stops the service instead of posting a notification with nothing behind it.
        if (intent?.action == ACTION_DETACH_PLAYER || player == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Uses the app's own label when the media metadata carries no title.
        val title = player.mediaMetadata.title?.toString() ?: getString(applicationInfo.labelRes)
        // Posting under the same NOTIFICATION_ID replaces the earlier notification, so repeated
        // starts update the title rather than adding new notifications.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(title), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // The service is not sticky, so the system does not recreate it with a null intent after
        // the process is killed.
        return START_NOT_STICKY
    }

    private fun buildNotification(title: String): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel must exist before posting on API 26 and later; the lookup skips creating it
        // again on later builds.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent. SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking a new copy.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()
    }

    companion object {
        const val ACTION_DETACH_PLAYER = "com.ixnonex.aniverse.action.DETACH_PLAYER"
        private const val CHANNEL_ID = "aniverse_playback"
        private const val NOTIFICATION_ID = 4107
    }
}
