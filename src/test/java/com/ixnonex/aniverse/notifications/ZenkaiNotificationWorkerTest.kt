/*
 * Checks how ZenkaiNotificationWorker is scheduled and what its runs post. The first test starts
 * WorkManager from the manifest's startup provider and enqueues twice, expecting one unique
 * periodic job. The second test runs the worker twice against LocalSupabase. It expects only the
 * unread notification from another sender to be posted, once, and its id recorded in the
 * notified_ids set.
 */
package com.ixnonex.aniverse.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenkaiNotificationWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun workManagerStartsFromTheManifestAndKeepsOnePeriodicPoll() {
        // Robolectric creates no providers by itself: this runs the manifest's startup provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixnonex.aniverse.androidx-startup")
        // The second enqueue must keep the existing job under the unique name rather than add
        // another one.
        ZenkaiNotificationWorker.enqueuePeriodicWork(context)
        ZenkaiNotificationWorker.enqueuePeriodicWork(context)
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("zenkai_background_notifications_work").get()
        assertEquals(1, infos.size)
    }

    @Test
    fun workerPostsUnseenNotificationsOnceAndSkipsReadAndOwn() = runBlocking {
        StorageManager(context).saveUserProfile(UserProfile(id = "u1"))
        LocalSupabase {
            200 to """[{"id":"n1","user_id":"u1","type":"dm","title":"Hi","message":"hello","sender_id":"u2","is_read":false},
                       {"id":"n2","user_id":"u1","title":"Old","is_read":true},
                       {"id":"n3","user_id":null,"title":"Mine","sender_id":"u1","is_read":false}]"""
        }.use { backEnd ->
            val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
            // The second run sees the same rows, but n1 is already in the ledger, so nothing new
            // is posted.
            repeat(2) {
                val worker = TestListenableWorkerBuilder<ZenkaiNotificationWorker>(context).build()
                assertEquals(ListenableWorker.Result.success(), worker.doWork())
            }
            assertTrue(backEnd.has("GET /rest/v1/notifications"))
            // n2 is already read and n3 was sent by u1 itself, so only n1's title appears.
            assertEquals(listOf("Hi"), manager.allNotifications.map { it.extras.getString("android.title") })
            // The ledger is the notified_ids string set in the zenkai_notifs_cache preferences,
            // and it holds only the posted id.
            val ledger = context.getSharedPreferences("zenkai_notifs_cache", Context.MODE_PRIVATE).getStringSet("notified_ids", null)
            assertEquals(setOf("n1"), ledger)
        }
    }
}
