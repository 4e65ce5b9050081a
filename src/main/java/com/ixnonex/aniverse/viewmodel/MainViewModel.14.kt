package com.ixnonex.aniverse.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = StorageManager(application)
    private val supabaseRepo = SupabaseRepository(application)
    fun toggleNovelBookmark(slug: String) {
        novelBookmarks = if (novelBookmarks.contains(slug)) novelBookmarks - slug else novelBookmarks + slug
    }

    // --- AUTHENTICATION & SYNC ---

    fun checkExistingSession() {
        viewModelScope.launch {
            try {
                supabaseRepo.refreshSession()
                val state = supabaseRepo.authState
                authState = state
                if (state is AuthState.LoggedIn) {
                    loadCloudProfile(state.userId)
                    // Evaluated after loadCloudProfile so the check sees the cloud username, not
                    // the local one.
                    usernameSetupRequired = userProfile.username.isBlank()
                    syncFromCloud(state.userId)
                    syncToCloud(state.userId)
                    updatePresenceHeartbeat()
                    loadActiveOnlineUsers()
                }
            } catch (e: Throwable) {
                authState = AuthState.LoggedOut
            }
        }
    }

    /**
     * Checks if a username is available on Supabase.
     */
    suspend fun checkUsernameAvailability(username: String): Boolean {
        // Excludes the signed-in user so their own current name reads as available.
        val excludeUserId = (authState as? AuthState.LoggedIn)?.userId
        return supabaseRepo.isUsernameAvailable(username, excludeUserId)
    }

    /**
     * Validates the username and submits it to Supabase.
     */
    fun submitUsername(rawUsername: String, onComplete: (Boolean, String?) -> Unit) {
        // Validation runs on this normalized form, so "  @Neo_1 " becomes "neo_1". Lowercasing
        // first is why the pattern lists only a-z.
        val clean = rawUsername.trim().lowercase().removePrefix("@")
        if (clean.length < 3) { onComplete(false, "Username must be at least 3 characters."); return }
        if (clean.length > 20) { onComplete(false, "Username must be at most 20 characters."); return }
        if (!clean.matches(Regex("^[a-z0-9_]+$"))) { onComplete(false, "Username can only contain letters, numbers, and underscores."); return }

        // Takes the first usable id: the signed-in user, then the stored profile id (skipping
        // blank and the "guest" placeholder), then the repository's current user.
        val targetUserId = (authState as? AuthState.LoggedIn)?.userId 
            ?: userProfile.id?.takeIf { it.isNotBlank() && it != "guest" }
            ?: supabaseRepo.getCurrentUserId()

        if (targetUserId.isNullOrBlank()) { onComplete(false, "You must be signed in to set a username."); return }

        viewModelScope.launch {
            // Passing the caller's own id lets them keep or resubmit their current username
            // without it counting as taken.
            val available = supabaseRepo.isUsernameAvailable(clean, targetUserId)
            if (!available) { onComplete(false, "Username '@$clean' is already taken. Try another."); return@launch }

            updateCloudProfile(username = clean)
            usernameSetupRequired = false
            onComplete(true, null)
        }
    }

    fun signIn(email: String, password: String) {
        authLoading = true
        authError = null
        viewModelScope.launch {
            val result = supabaseRepo.signInWithEmail(email, password)
            if (result.isSuccess) {
                val userId = result.getOrThrow()
                // A successful result with a blank id is still treated as a failed sign-in.
                if (userId.isBlank()) {
                    authError = "Sign in returned no user ID. Please check your credentials."
                    authState = AuthState.Error(authError!!)
                } else {
                    loadCloudProfile(userId)
                    // Applied after loadCloudProfile so the id and email override whatever it
                    // loaded. A "Guest" or blank display name becomes the email's part before '@'.
                    userProfile = userProfile.copy(
                        id = userId,
                        email = email,
                        displayName = if (userProfile.displayName == "Guest" || userProfile.displayName.isBlank()) email.substringBefore("@") else userProfile.displayName
                    )
                    storage.saveUserProfile(userProfile)
                    usernameSetupRequired = userProfile.username.isBlank()
                    authState = AuthState.LoggedIn(userId, email)
                    syncFromCloud(userId)
                    syncToCloud(userId)
                    updatePresenceHeartbeat()
                    loadActiveOnlineUsers()
                }
                authLoading = false
            } else {
                val error = result.exceptionOrNull()?.message ?: ""
                // Known server messages are matched by case-insensitive substring. Any other text
                // is shown unchanged, and an empty message gets a generic fallback.
                authError = when {
                    error.contains("Email not confirmed", ignoreCase = true) -> "Your email has not been verified yet. Please check your inbox or spam folder."
                    error.contains("Invalid login credentials", ignoreCase = true) -> "Incorrect email or password. Please try again."
                    error.isBlank() -> "Sign in failed"
                    else -> error
                }
                authState = AuthState.Error(authError!!)
                authLoading = false
            }
        }
    }

}
