package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.LevelAndStreakSystem
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.WelcomeNotificationConfig
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val storage: StorageManager,
    private val supabaseRepo: SupabaseRepository
) : AndroidViewModel(application) {
    /**
     * Starts at 0, so the first logged-in gain always passes the 300,000 ms check and syncs.
     */
    private var lastExpCloudSyncMs = 0L

    /** Only reloads the notifications; [force] is not used. */
    fun regenerateWelcomeNotification(@Suppress("UNUSED_PARAMETER") force: Boolean = true) {
        loadNotifications()
    }

    /** Sends the configured welcome notification to the current user, falling back to default texts. */
    fun testWelcomeNotification() {
        val uid = (authState as? com.ixnonex.aniverse.data.supabase.AuthState.LoggedIn)?.userId ?: userProfile.id
        // Without a logged-in id or a profile id nothing is sent.
        if (uid.isNullOrBlank()) return
        viewModelScope.launch {
            val config = welcomeConfig
            val title = config.title.ifBlank { "Welcome to Zenkai" }
            val message = config.message.ifBlank { "Welcome to Zenkai\nWatch Read Explore\nHave a happy journey" }
            val actionLabel = config.actionLabel.ifBlank { "Claim +100 Starter EXP" }
            val actionUrl = config.actionUrl.ifBlank { "zenkai://rewards/welcome" }
            // A blank image URL is passed as null rather than as an empty string.
            val imageUrl = config.imageUrl.ifBlank { null }
            try {
                // The notification is sent with a sender profile that shows a fixed display name.
                val senderProfile = userProfile.copy(displayName = "Nano Banana \ud83c\udf4c")
                supabaseRepo.sendAdminDirectNotification(uid, title, message, "reward", imageUrl, actionUrl, actionLabel, senderProfile)
            } catch (e: Exception) {
                // A failed send returns early, so the notification list is only reloaded after a
                // successful send.
                e.printStackTrace(); return@launch
            }
            try {
                loadNotifications()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun addExp(amount: Long, reason: String = "") {
        val oldLevel = userProfile.level
        val newExp = userProfile.exp + amount
        val newLevel = LevelAndStreakSystem.calculateLevel(newExp)
        // Custom ranks are kept; default or blank ranks follow the new level.
        val defaultRank = LevelAndStreakSystem.getDefaultOtakuRank(newLevel)
        val finalOtakuRank = if (userProfile.otakuRank != "Genin" && userProfile.otakuRank != "Novice" && userProfile.otakuRank.isNotBlank()) {
            userProfile.otakuRank
        } else {
            defaultRank
        }
        userProfile = userProfile.copy(exp = newExp, level = newLevel, otakuRank = finalOtakuRank)
        // Saved locally first, so the gain persists even when the cloud sync is skipped or fails.
        storage.saveUserProfile(userProfile)

        // Level-ups sync immediately; other gains sync at most every five minutes.
        val now = System.currentTimeMillis()
        val auth = authState
        // When logged out nothing launches and the timestamp stays unchanged, so the first gain
        // after logging in can sync at once. Example: a gain at 200,000 ms after the last sync
        // with no level change is only saved locally.
        if ((newLevel > oldLevel || now - lastExpCloudSyncMs >= 300_000L) && auth is com.ixnonex.aniverse.data.supabase.AuthState.LoggedIn) {
            lastExpCloudSyncMs = now
            viewModelScope.launch {
                try {
                    // Sends the values computed above rather than re-reading userProfile, so the
                    // uploaded exp, level and rank match what was just saved locally.
                    supabaseRepo.updateProfile(userId = auth.userId, exp = newExp, level = newLevel, otakuRank = finalOtakuRank)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // ── Equip decorations ────────────────────────────────────────

    fun equipAvatarDecoration(id: String?) {
        userProfile = userProfile.copy(avatarDecorationId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipAvatarFrame(id: String?) {
        userProfile = userProfile.copy(avatarFrameId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipTextEffect(id: String?) {
        userProfile = userProfile.copy(textEffectId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipProfileEffect(id: String?) {
        userProfile = userProfile.copy(profileEffectId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipBannerTheme(id: String?) {
        userProfile = userProfile.copy(bannerThemeId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipBannerEffect(id: String?) {
        // A null banner effect is stored as "none", while the other slots store null.
        userProfile = userProfile.copy(bannerEffectId = id ?: "none")
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun equipCustomTag(tag: String?) {
        userProfile = userProfile.copy(customTag = tag)
        // The custom tag is uploaded through updateProfile, not with the decoration fields.
        storage.saveUserProfile(userProfile)
        val auth = authState
        if (auth is AuthState.LoggedIn) viewModelScope.launch {
            try {
                supabaseRepo.updateProfile(
                    userId = auth.userId,
                    customTag = tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun equipNameplate(id: String?) {
        userProfile = userProfile.copy(nameplateId = id)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    fun updateNameplateEmoji(emoji: String?) {
        userProfile = userProfile.copy(nameplateEmoji = emoji)
        storage.saveUserProfile(userProfile); syncDecorationsToCloud()
    }

    /** Persist equipped decorations to Supabase. */
    private fun syncDecorationsToCloud() {
        val auth = authState
        if (auth is AuthState.LoggedIn) viewModelScope.launch {
            runCatching {
                // Fields are read from userProfile when the coroutine runs, and every decoration
                // slot is sent together each time any one changes.
                supabaseRepo.updateDecorations(
                    userId = auth.userId,
                    avatarDecorationId = userProfile.avatarDecorationId,
                    avatarFrameId = userProfile.avatarFrameId,
                    textEffectId = userProfile.textEffectId,
                    profileEffectId = userProfile.profileEffectId,
                    bannerThemeId = userProfile.bannerThemeId,
                    nameplateId = userProfile.nameplateId,
                    nameplateEmoji = userProfile.nameplateEmoji,
                    bannerEffectId = userProfile.bannerEffectId
                )
            }.onFailure { it.printStackTrace() }
        }
    }

}
