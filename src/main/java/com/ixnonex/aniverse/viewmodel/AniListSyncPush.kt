package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.tracker.AniListAccount
import org.json.JSONObject

/**
 * Serialize the supplied AniList account to JSON and push it to the cloud
 * profile through [SupabaseRepository.updateProfile]. Passing `null` writes an
 * empty string. Any `Exception` is swallowed.
 */
internal suspend fun aniListSyncPush(account: AniListAccount?, model: MainViewModel, state: AuthState) {
    try {
        val json = account?.let {
            JSONObject().apply {
                put("userId", it.userId)
                put("username", it.username)
                // A missing avatar is stored as an empty string.
                put("avatarUrl", it.avatarUrl ?: "")
                put("accessToken", it.accessToken)
                put("lastSyncedAt", it.lastSyncedAt)
            }.toString()
        } ?: ""
        // The cast throws ClassCastException when the caller is not logged in; the catch below
        // swallows it, so no push happens. A null account writes "" and clears the stored AniList
        // value.
        model.supabaseRepo.updateProfile(userId = (state as AuthState.LoggedIn).userId, anilistToken = json)
    } catch (_: Exception) {}
}
