package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.WelcomeNotificationConfig
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

// This file shows part 22 of 28 of MainViewModel: admin direct notifications, the owner check,
// welcome template loading and saving, and updating a user's roles and admin status.
// Members of the class used here and declared in other parts:
//   val userProfile: UserProfile
//   var sendingAdminNotification: Boolean (private set)
//   var welcomeConfig: WelcomeNotificationConfig
//   var updatingUserRoles: Boolean (private set)
//   fun loadNotifications(Boolean parameter with a default value)
//   fun editCommunityMessage(messageId, channel, newText, onComplete: (Boolean) -> Unit = {})
class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Assigned where the class is initialized in another part
    private val supabaseRepo: SupabaseRepository
    private val storage: StorageManager

    // ==================== NOTIFICATION APIs ====================
    fun sendAdminDirectNotification(targetUserId: String, title: String, message: String, type: String, imageUrl: String? = null, actionUrl: String? = null, actionLabel: String? = null, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            sendingAdminNotification = true
            try {
                val success = supabaseRepo.sendAdminDirectNotification(targetUserId, title, message, type, imageUrl, actionUrl, actionLabel, userProfile)
                // Notifications are reloaded only after a successful send.
                if (success.isSuccess) {
                    loadNotifications()
                }
                onComplete(success.isSuccess)
            } catch (e: Exception) {
                e.printStackTrace()
                onComplete(false)
            } finally {
                // Cleared in finally so the busy flag resets even when the send throws.
                sendingAdminNotification = false
            }
        }
    }

    // ==================== DUAL ADMIN CLIENT-SIDE DETECTION ====================
    fun isCurrentUserOwner(): Boolean {
        val userRoles = userProfile.roles
        val userRole = userProfile.role
        
        // Check roles list
        if (userRoles.any { it.equals("OWNER", ignoreCase = true) }) return true
        // Check single role string
        return userRole?.equals("OWNER", ignoreCase = true) == true
    }

    // Welcome template config loading
    fun loadWelcomeTemplate() {
        viewModelScope.launch {
            try {
                val config = supabaseRepo.fetchWelcomeTemplate()
                // A null result keeps the current welcomeConfig and the stored copy.
                if (config != null) {
                    welcomeConfig = config
                    storage.saveWelcomeNotificationConfig(config)
                }
            } catch (e: Exception) {
                // Silently fail
            }
        }
    }

    fun saveWelcomeTemplateConfig(newConfig: WelcomeNotificationConfig, onComplete: ((Boolean) -> Unit)? = null) {
        // Memory and local storage take the new config before the remote save, and keep it even if
        // that save fails.
        welcomeConfig = newConfig
        storage.saveWelcomeNotificationConfig(newConfig)
        viewModelScope.launch {
            val success = supabaseRepo.saveWelcomeTemplate(newConfig)
            onComplete?.invoke(success)
        }
    }

    fun updateTargetUserRolesAndAdmin(targetUserId: String, targetUsername: String, isAdmin: Boolean, roles: List<String>, onComplete: (Boolean) -> Unit) {
        // Checked before the busy flag is set, so a refused call reports false at once and never
        // touches updatingUserRoles.
        if (!isCurrentUserOwner()) {
            onComplete(false) // Only Owner can make designations!
            return
        }
        updatingUserRoles = true
        viewModelScope.launch {
            val success = supabaseRepo.updateUserRolesAndAdmin(targetUserId, isAdmin, roles)
            if (success) {
                // Send a designation notification to the target user
                val title = if (isAdmin) "Promoted to Administrator" else if (roles.contains("OWNER")) "Designated as Owner" else "Roles Updated"
                // An empty roles list joins to an empty string, so the message falls back to
                // "Member".
                val message = if (isAdmin) "You have been granted Administrator permissions by the App Owner." else "Your assigned roles are now: ${roles.joinToString().ifBlank { "Member" }}."
                try {
                    // The copy only changes the sender role shown in the notification; userProfile
                    // itself keeps its role.
                    val ownerProfile = userProfile.copy(role = "Owner 👑")
                    supabaseRepo.sendAdminDirectNotification(
                        targetUserId = targetUserId,
                        title = "👑 $title",
                        message = message,
                        type = "admin",
                        senderProfile = ownerProfile
                    )
                } catch (e: Exception) {
                    // Ignore errors on notification broadcast
                }
            }
            // This flag is set before launching and cleared here, after both outcomes of the role
            // update.
            updatingUserRoles = false
            onComplete(success)
        }
    }
}
