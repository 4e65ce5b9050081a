/*
 * Polls the backend in the background for the current user's notifications and posts a local alert
 * for each unread one that has not already been alerted. doWork gets the user id from the
 * signed-in session, or from the stored profile when there is no session user. It fetches
 * notifications through the repository, filters them and hands each survivor to
 * ZenkaiNotificationHelper. Alerted ids are kept in a SharedPreferences string set that acts as a
 * ledger, and recordNotifiedIds merges new ids into it so later runs skip them. The companion
 * schedules the worker as a unique periodic job or as a one-off run, both gated on a network
 * connection.
 */
package com.ixnonex.aniverse.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.supabase.SupabaseManager
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import io.github.jan.supabase.auth.auth
import java.util.concurrent.TimeUnit

class ZenkaiNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val repository = SupabaseRepository()

    override suspend fun doWork(): Result {
        return try {
            val auth = SupabaseManager.client.auth
            val user = auth.currentUserOrNull()
            // The session user takes priority; the stored profile id is used only when
            // currentUserOrNull returns no user.
            val userId = user?.id ?: StorageManager(applicationContext).getUserProfile().id

            val notifications = repository.fetchNotifications(userId)
            // An empty fetch ends the run as a success without touching the ledger.
            if (notifications.isEmpty()) return Result.success()

            // Filter out read and notified notifications via stable local cache
            val prefs = applicationContext.getSharedPreferences("zenkai_notifs_cache", Context.MODE_PRIVATE)
            // The ledger is read once here, and this run's additions go into a copy, so
            // alreadyNotifiedIds keeps the state from the start of the run.
            val alreadyNotifiedIds = prefs.getStringSet("notified_ids", emptySet()) ?: emptySet()
            val newlyNotifiedIds = alreadyNotifiedIds.toMutableSet()

            var alertsCount = 0
            for (notification in notifications) {
                // Ensure it's for the target user or general broadcast
                val isTarget = notification.userId == null || notification.userId == userId
                // A null userId counts as a broadcast. For example, with userId "u1", items for
                // "u1" or for null pass, and items for "u2" are skipped.
                if (isTarget && !notification.isRead && !alreadyNotifiedIds.contains(notification.id)) {
                    
                    // Skip notifications the user sent themselves
                    if (!userId.isNullOrBlank() && notification.senderId == userId) {
                        // Self-sent items are never added to the ledger, so this check skips them
                        // again on every later poll.
                        continue
                    }

                    // Fire alert
                    ZenkaiNotificationHelper.showNotification(applicationContext, notification)
                    newlyNotifiedIds.add(notification.id)
                    // Each run shows at most five alerts; the rest stay out of the ledger and are
                    // picked up by following runs, five at a time.
                    alertsCount++

                    if (alertsCount >= 5) break // Avoid alert spam
                }
            }

            // Save list of notified IDs back to ledger
            recordNotifiedIds(prefs, newlyNotifiedIds)

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, including one from the fetch, asks WorkManager to retry under its
            // backoff policy.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "zenkai_background_notifications_work"
        /**
         * It lives in the companion, so this single lock is shared by every worker instance in the
         * process.
         */
        private val LEDGER_LOCK = Any()

        /** Adds ids to the ledger under one lock, so polls running at once keep each other's ids. */
        internal fun recordNotifiedIds(prefs: SharedPreferences, ids: Set<String>) = synchronized(LEDGER_LOCK) {
            val latestIds = prefs.getStringSet("notified_ids", emptySet()) ?: emptySet()
            // A new set is written instead of the one returned by getStringSet, because
            // SharedPreferences forbids modifying that set. apply persists the change
            // asynchronously.
            prefs.edit().putStringSet("notified_ids", latestIds + ids).apply()
        }

        fun enqueuePeriodicWork(context: Context) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED) // Requires internet to fetch notifications
                    .build()

                // The flex window lets each run happen within the last five minutes of every
                // fifteen-minute period, and fifteen minutes is WorkManager's minimum interval.
                val periodicWorkRequest = PeriodicWorkRequestBuilder<ZenkaiNotificationWorker>(
                    15, TimeUnit.MINUTES, // Repeat every 15 minutes with a 5 minute flex window
                    5, TimeUnit.MINUTES
                ).setConstraints(constraints).build()

                // UPDATE keeps a job already enqueued under WORK_NAME and swaps in this request,
                // so repeated calls never stack duplicate schedules.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE, // Update the existing schedule
                    periodicWorkRequest
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun enqueueOneTimeWork(context: Context) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val oneTimeWorkRequest = OneTimeWorkRequestBuilder<ZenkaiNotificationWorker>()
                    .setConstraints(constraints)
                    .build()

                // This enqueue is not unique, so each call adds a separate run that can overlap a
                // periodic one; the ledger lock guards their writes.
                WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
