package com.ixnonex.aniverse.viewmodel

import android.app.Application

internal class LoadNotifications(
    private val isSilent: Boolean,
    private val viewModel: MainViewModel,
    private val currentUserId: String?
) {
    suspend operator fun invoke() {
        if (!isSilent) viewModel.isNotificationsLoading = true
        try {
            // Broadcasts this device has read, claimed or deleted (StorageManager's sets) show read,
            // claimed or not at all.
            val read = viewModel.storage.getReadNotificationIds()
            val claimed = viewModel.storage.getClaimedNotificationIds()
            val deleted = viewModel.storage.getDeletedNotificationIds()
            val fetchedNotifs = viewModel.supabaseRepo.fetchNotifications(currentUserId)
                .filter { it.id !in deleted }.map { if (it.id in read) it.copy(isRead = true) else it }
                .map { if (it.id in claimed) it.copy(isClaimed = true) else it }
            viewModel.notifications = fetchedNotifs
            
            // --- FIRE NATIVE NOTIFICATIONS FOR NEW MESSAGES ---
            val ctx = viewModel.getApplication<Application>().applicationContext
            val prefs = ctx.getSharedPreferences("zenkai_notifs_cache", android.content.Context.MODE_PRIVATE)
            val alreadyNotified = prefs.getStringSet("notified_ids", emptySet()) ?: emptySet()
            // A copy is edited because the set returned by getStringSet must not be modified in
            // place.
            val newNotified = alreadyNotified.toMutableSet()
            
            var sentCount = 0
            val maxAllowed = 3
            for (n in fetchedNotifs) {
                // Only unread notifications not already in the stored id set produce a system
                // notification, so each id fires at most once.
                if (!n.isRead && !alreadyNotified.contains(n.id)) {
                    // Notifications the current user sent themselves are skipped and not recorded.
                    if (currentUserId != null && n.senderId == currentUserId) continue
                    com.ixnonex.aniverse.notifications.ZenkaiNotificationHelper.showNotification(ctx, n)
                    newNotified.add(n.id)
                    sentCount++
                    if (sentCount >= maxAllowed) {
                        break
                    }
                }
            }
            // Writes only when something new fired, avoiding a needless preferences write.
            if (sentCount > 0) {
                com.ixnonex.aniverse.notifications.ZenkaiNotificationWorker.recordNotifiedIds(prefs, newNotified)
            }
            
        } catch (e: Exception) { e.printStackTrace() }
        finally { if (!isSilent) viewModel.isNotificationsLoading = false }
    }
}
