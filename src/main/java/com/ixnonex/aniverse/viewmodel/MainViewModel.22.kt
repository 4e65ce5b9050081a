package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val supabaseRepo = SupabaseRepository

    fun markAllNotificationsAsRead() {
        // Does nothing unless logged in, since the server call needs the user id.
        val userId = (authState as? AuthState.LoggedIn)?.userId ?: return
        // Marked read locally first; if the server call fails the list stays read until reloaded.
        notifications = notifications.map { it.copy(isRead = true) }
        viewModelScope.launch {
            try {
                supabaseRepo.markAllNotificationsAsRead(userId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deleteNotification(id: String) {
        // Removed locally first and not restored if the delete fails.
        notifications = notifications.filter { it.id != id }
        viewModelScope.launch {
            try {
                supabaseRepo.deleteNotification(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun adminSearchUsers(query: String) {
        // A blank query clears results without a server request.
        if (query.isBlank()) {
            adminSearchResults = emptyList()
            return
        }
        viewModelScope.launch {
            adminSearching = true
            try {
                adminSearchResults = supabaseRepo.adminSearchUsers(query)
            } catch (e: Exception) {
                e.printStackTrace()
                adminSearchResults = emptyList()
            } finally {
                adminSearching = false
            }
        }
    }

    fun claimNotificationReward(notif: AppNotification, onComplete: (Boolean) -> Unit = {}) {
        if (notif.isClaimed) return
        // The claim flag, read flag and 100 EXP are applied locally before the server confirms;
        // onComplete(false) reports a failed write but nothing here undoes them.
        notifications = notifications.map {
            if (it.id == notif.id) it.copy(isClaimed = true, isRead = true) else it
        }
        
        val cleanTitle = notif.title.ifBlank { "Reward Claimed" }
        addExp(100, "Notification Reward: $cleanTitle")
        viewModelScope.launch {
            try {
                supabaseRepo.markNotificationClaimed(notif.id)
                onComplete(true)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            }
        }
    }

    fun sendAdminBroadcast(title: String, message: String, type: String = "global", imageUrl: String? = null, actionUrl: String? = null, actionLabel: String? = null, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            sendingAdminNotification = true
            try {
                val result = supabaseRepo.sendAdminBroadcast(title, message, type, imageUrl, actionUrl, actionLabel, userProfile)
                // Notifications are reloaded only on success.
                if (result.isSuccess) {
                    loadNotifications()
                }
                onComplete(result.isSuccess)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                sendingAdminNotification = false
            }
        }
    }
}
