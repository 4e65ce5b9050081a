package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.discord.DiscordAccount
import com.ixnonex.aniverse.data.supabase.AuthState

internal suspend fun MainViewModel.runDiscordSignIn(account: DiscordAccount) {
    try {
        // Write profile and log in
        val virtualEmail = account.username.lowercase().replace(" ", "_") + "@discord.com"
        val displayName  = account.globalName ?: account.username
        val realAvatar   = account.avatarUrl ?: ""   // empty if no custom avatar

        userProfile = userProfile.copy(
            id          = "discord_${account.userId}",
            email       = virtualEmail,
            avatarUrl   = realAvatar.ifBlank { userProfile.avatarUrl },
            displayName = displayName,
            username    = account.username.lowercase().replace(" ", "_")
        )
        // Saves the profile just assigned, so userProfile must be set first.
        storage.saveUserProfile(userProfile)
        authState = AuthState.LoggedIn("discord_${account.userId}", virtualEmail)

        // Push display name and real avatar URL (only if custom avatar exists) to Supabase
        try {
            supabaseRepo.updateProfile(
                userId    = "discord_${account.userId}",
                displayName = displayName,
                username  = account.username.lowercase().replace(" ", "_"),
                avatarUrl = realAvatar.ifBlank { null }
            )
        } catch (_: Throwable) { }

        syncFromCloud("discord_${account.userId}")
        syncToCloud("discord_${account.userId}")
        loadNotifications()
    } catch (e: Throwable) {
        e.printStackTrace()
    } finally {
        authLoading = false
    }
}
