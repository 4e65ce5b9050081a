/*
 * Signs the user in after Google authentication. It settles on one user id, then chooses an avatar
 * and a display name by priority from the cloud profile, the local profile and the Google account
 * values. If no cloud profile exists, it fills the local profile and pushes it to the cloud.
 * Otherwise it merges the cloud profile into the local one and backfills any cloud fields that are
 * blank. Only after `userProfile` is final does it set the username flag and `authState`, then run
 * the load, sync and notification calls in a fixed sequence.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudProfile

/**
 * Extension on [MainViewModel] that handles a successful Google/Supabase sign-in.
 *
 * Resolves the Supabase user‑id (via [idToken] exchange, the given [userId], or
 * falling back to an email-based surrogate), fetches the cloud profile or
 * bootstraps a new one, then drives loadCloudProfile → syncFromCloud → syncToCloud.
 *
 * All mutable state is owned by [MainViewModel]; this file is *not* a class –
 * it must be called as `vm.runGoogleSignInSuccess(…)`.
 */
internal suspend fun MainViewModel.runGoogleSignInSuccess(
    userId: String,
    idToken: String?,
    email: String,
    displayName: String,
    photoUrl: String
) {
    // Any throwable from the steps below ends up in the catch at the bottom, and the finally block
    // resets `authLoading` on every path.
    try {
        // ── Step 1: resolve canonical Supabase user ID ───────────────────────
        var supabaseUserId = userId
        // The token exchange replaces the caller's `userId` only if it succeeds and returns a
        // non-blank id; otherwise the given `userId` stays.
        if (!idToken.isNullOrBlank()) {
            val loginResult = supabaseRepo.signInWithGoogleIdToken(idToken)
            if (loginResult.isSuccess) {
                loginResult.getOrNull()?.let { if (it.isNotBlank()) supabaseUserId = it }
            }
        }
        if (supabaseUserId.isBlank()) {
            // Fall back to an ID derived from the email address
            supabaseUserId = "google_" + email.replace("@", "_").replace(".", "_")
        }

        // ── Step 2: fetch or bootstrap cloud profile ─────────────────────────
        val existingCloudProfile: CloudProfile? = try {
            // A failed fetch is treated the same as a missing profile, so the bootstrap branch
            // below runs and writes to the cloud.
            supabaseRepo.getProfile(supabaseUserId)
        } catch (e: Throwable) {
            null
        }

        // Priority is cloud avatar, then the local avatar if it differs from the Google photo,
        // then the Google photo, else empty. If the local avatar equals `photoUrl`, the third
        // branch yields the same value.
        val authResolvedAvatar = when {
            !existingCloudProfile?.avatarUrl.isNullOrBlank() ->
                existingCloudProfile!!.avatarUrl!!
            userProfile.avatarUrl.isNotBlank() && userProfile.avatarUrl != photoUrl ->
                userProfile.avatarUrl
            photoUrl.isNotBlank() -> photoUrl
            else -> ""
        }
        val authResolvedName = when {
            !existingCloudProfile?.displayName.isNullOrBlank()
                    && existingCloudProfile?.displayName != "Otaku"
                    && existingCloudProfile?.displayName != "Guest" ->
                existingCloudProfile!!.displayName!!
            userProfile.displayName.isNotBlank()
                    && userProfile.displayName != "Guest"
                    && userProfile.displayName != "Otaku" ->
                userProfile.displayName
            displayName.isNotBlank() -> displayName
            else -> email.substringBefore("@").ifBlank { "Otaku" }
        }

        // `copy` keeps every other local field. The profile is saved locally before the remote
        // write, so a failed write still leaves it saved.
        if (existingCloudProfile == null) {
            userProfile = userProfile.copy(
                id = supabaseUserId,
                email = email,
                avatarUrl = authResolvedAvatar,
                displayName = authResolvedName
            )
            storage.saveUserProfile(userProfile)
            try {
                // A blank avatar is sent as null rather than an empty string.
                supabaseRepo.updateProfile(
                    userId = supabaseUserId,
                    displayName = authResolvedName,
                    avatarUrl = authResolvedAvatar.takeIf { it.isNotBlank() }
                )
            } catch (_: Throwable) {}
        } else {
            // For each merged field, any non-null cloud value wins. For roles, the cloud list is
            // used only if it is non-empty, otherwise ["ADMIN"] when `isAdmin` is true, otherwise
            // the local roles. A blank local rank becomes "Genin".
            cloudProfile = existingCloudProfile

            // Merge the cloud profile over the local one, keeping local values where the cloud has none
            userProfile = UserProfile(
                id = existingCloudProfile.id.ifBlank { supabaseUserId },
                email = if (email.isNotBlank()) email else supabaseRepo.currentUserEmail,
                avatarUrl = authResolvedAvatar,
                bannerUrl = existingCloudProfile.bannerUrl ?: userProfile.bannerUrl,
                displayName = authResolvedName,
                username = existingCloudProfile.username ?: userProfile.username,
                bio = existingCloudProfile.bio ?: userProfile.bio,
                bioFont = existingCloudProfile.bioFont ?: userProfile.bioFont,
                favoriteAnime = existingCloudProfile.favoriteAnime ?: userProfile.favoriteAnime,
                otakuRank = existingCloudProfile.otakuRank ?: userProfile.otakuRank.ifBlank { "Genin" },
                isAdmin = existingCloudProfile.isAdmin ?: userProfile.isAdmin,
                role = existingCloudProfile.role ?: userProfile.role,
                roles = existingCloudProfile.roles?.takeIf { it.isNotEmpty() }
                    ?: if (existingCloudProfile.isAdmin == true) listOf("ADMIN") else userProfile.roles,
                customTag = existingCloudProfile.customTag ?: userProfile.customTag,
                avatarDecorationId = existingCloudProfile.avatarDecoration ?: userProfile.avatarDecorationId,
                avatarFrameId = existingCloudProfile.avatarFrame ?: userProfile.avatarFrameId,
                textEffectId = existingCloudProfile.textEffect ?: userProfile.textEffectId,
                profileEffectId = existingCloudProfile.profileEffect ?: userProfile.profileEffectId,
                bannerThemeId = existingCloudProfile.bannerTheme ?: userProfile.bannerThemeId,
                nameplateId = existingCloudProfile.nameplate ?: userProfile.nameplateId,
                nameplateEmoji = existingCloudProfile.nameplateEmoji ?: userProfile.nameplateEmoji,
                exp = existingCloudProfile.exp ?: userProfile.exp,
                level = existingCloudProfile.level ?: userProfile.level,
                streakCount = existingCloudProfile.streakCount ?: userProfile.streakCount,
                longestStreak = existingCloudProfile.longestStreak ?: userProfile.longestStreak,
                lastActiveDate = existingCloudProfile.lastActiveDate ?: userProfile.lastActiveDate,
                bannerEffectId = existingCloudProfile.bannerEffect ?: userProfile.bannerEffectId,
                
                isWatchlistPrivate = existingCloudProfile.isWatchlistPrivate ?: userProfile.isWatchlistPrivate,
                isWatchHistoryPrivate = existingCloudProfile.isHistoryPrivate ?: userProfile.isWatchHistoryPrivate,
                isMangaPrivate = existingCloudProfile.isMangaPrivate ?: userProfile.isMangaPrivate,
                isNovelPrivate = existingCloudProfile.isNovelPrivate ?: userProfile.isNovelPrivate
            )
            // The merged profile is persisted before any cloud backfill is attempted.
            storage.saveUserProfile(userProfile)

            // Only fields that are empty in the cloud are pushed back. The writes are separate
            // calls, so a failure in one does not skip the other.
            if (existingCloudProfile.avatarUrl.isNullOrBlank() && authResolvedAvatar.isNotBlank()) {
                try {
                    supabaseRepo.updateProfile(userId = supabaseUserId, avatarUrl = authResolvedAvatar)
                } catch (_: Throwable) {}
            }
            // This checks only for blank, so a cloud name of "Otaku" or "Guest" is not overwritten
            // even though the local name resolved past it.
            if (existingCloudProfile.displayName.isNullOrBlank() && authResolvedName.isNotBlank()) {
                try {
                    supabaseRepo.updateProfile(userId = supabaseUserId, displayName = authResolvedName)
                } catch (_: Throwable) {}
            }
        }

        // ── Step 3: load cloud state & enter logged-in session ───────────────
        loadCloudProfile(supabaseUserId)
        // This reads the merged or bootstrapped profile, so a username from the cloud clears the
        // setup requirement.
        isUsernameSetupRequired = userProfile.username.isBlank()
        // The logged-in state is set before the sync calls. If any of the calls below throws, the
        // remaining ones are skipped.
        authState = AuthState.LoggedIn(supabaseUserId, email)
        syncFromCloud(supabaseUserId)
        syncToCloud(supabaseUserId)
        loadNotifications()

    } catch (e: Throwable) {
        // The error is only printed, not rethrown. If it happens before the `authState`
        // assignment, the state is left unchanged.
        e.printStackTrace()
    } finally {
        // This clears the loading flag whether sign-in completed or failed.
        authLoading = false
    }
}
