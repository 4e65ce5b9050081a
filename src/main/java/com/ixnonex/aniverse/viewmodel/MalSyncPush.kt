/*
 * Pushes a MyAnimeList account to the signed-in user's cloud profile, as a JSON string in the MAL
 * token field.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import com.ixnonex.aniverse.data.tracker.MalAccount
import org.json.JSONObject

/**
 * Same as [aniListSyncPush] but for the MyAnimeList account, pushed through
 * [SupabaseRepository.updateProfile]. Identical failure contract: any
 * `Exception` is swallowed.
 */
internal suspend fun malSyncPush(account: MalAccount?, model: MainViewModel, state: AuthState) {
    try {
        val json = account?.let {
            JSONObject().apply {
                put("username", it.username)
                put("avatarUrl", it.avatarUrl ?: "")
                put("accessToken", it.accessToken)
                // A null avatar or refresh token is stored as an empty string, so every key is
                // always present in the JSON.
                put("refreshToken", it.refreshToken ?: "")
                put("expiresAt", it.expiresAt)
                put("lastSyncedAt", it.lastSyncedAt)
            }.toString()
        } ?: ""
        // If the state is not LoggedIn, this cast throws and the catch below absorbs it, so no
        // profile write happens.
        model.supabaseRepo.updateProfile(userId = (state as AuthState.LoggedIn).userId, malToken = json)
    } catch (_: Exception) {}
}
