package com.ixnonex.aniverse.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnonex.aniverse.data.StorageManager
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudHistoryItem
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.data.supabase.SupabaseRepository
import kotlinx.coroutines.launch

/**
 * Holds the user's profile state and runs the public lookups and profile and media uploads against
 * Supabase, writing each confirmed change through to local storage.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val supabaseRepo = SupabaseRepository()
    private val storage: StorageManager = StorageManager.getInstance(getApplication())

    fun fetchPublicProfile(userId: String, onResult: (CloudProfile?) -> Unit) {
        viewModelScope.launch {
            // Any failure in the lookup becomes null, so callers can't tell "not found" from a
            // network error.
            val p = runCatching { supabaseRepo.getPublicProfile(userId) }.getOrNull()
            onResult(p)
        }
    }

    fun fetchPublicWatchlist(userId: String, onResult: (List<CloudWatchlistItem>) -> Unit) {
        viewModelScope.launch {
            // Errors collapse to an empty list, indistinguishable from a user with no entries.
            val l = runCatching { supabaseRepo.fetchWatchlist(userId) }.getOrDefault(emptyList())
            onResult(l)
        }
    }

    fun fetchPublicWatchHistory(userId: String, onResult: (List<CloudHistoryItem>) -> Unit) {
        viewModelScope.launch {
            val l = runCatching { supabaseRepo.fetchWatchHistory(userId) }.getOrDefault(emptyList())
            onResult(l)
        }
    }

    fun updateCloudProfile(
        displayName: String? = null,
        username: String? = null,
        bio: String? = null,
        bioFont: String? = null,
        avatarUrl: String? = null,
        bannerUrl: String? = null,
        favoriteAnime: String? = null,
        roles: List<String>? = null
    ) {
        // Snapshot the auth state up front so the login check and the later coroutine both use the
        // state from the moment of the call.
        val s = authState
        // A null argument keeps the current value. The local copy is changed and saved even when
        // signed out, so edits survive offline.
        userProfile = userProfile.copy(
            displayName   = displayName   ?: userProfile.displayName,
            username      = username      ?: userProfile.username,
            bio           = bio           ?: userProfile.bio,
            bioFont       = bioFont       ?: userProfile.bioFont,
            avatarUrl     = avatarUrl     ?: userProfile.avatarUrl,
            bannerUrl     = bannerUrl     ?: userProfile.bannerUrl,
            favoriteAnime = favoriteAnime ?: userProfile.favoriteAnime,
            roles         = roles         ?: userProfile.roles
        )
        storage.saveUserProfile(userProfile)
        if (s !is AuthState.LoggedIn) return

        // Only the fields actually passed are sent; the nulls go through as given rather than the
        // merged local values.
        viewModelScope.launch {
            supabaseRepo.updateProfile(
                userId        = s.userId,
                displayName   = displayName,
                username      = username,
                bio           = bio,
                bioFont       = bioFont,
                avatarUrl     = avatarUrl,
                bannerUrl     = bannerUrl,
                favoriteAnime = favoriteAnime,
                roles         = roles
            )
            // Reload from the cloud afterwards whatever updateProfile returned, so the local
            // profile ends up matching the server.
            loadCloudProfile(s.userId)
        }
    }

    /** Upload raw image bytes with their content type as the avatar. */
    fun uploadAvatarBytes(bytes: ByteArray, mimeType: String = "image/png", onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(avatarUploadStatus = "Sign in required")
                // On failure the second callback value is the status text here; on success it is
                // the uploaded URL.
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(avatarUploadStatus = "Uploading…")
            val uri = supabaseRepo.uploadMedia(s.userId, "avatars", bytes, mimeType)
            if (uri == null) {
                _community.value = _community.value.copy(avatarUploadStatus = "Upload failed")
                onResult?.invoke(false, "Upload failed")
                return@launch
            }
            // Uploading the file and pointing the profile at it are two separate steps. If the
            // second fails, the file stays uploaded and the callback gets false together with its
            // URL.
            val ok = supabaseRepo.updateProfile(s.userId, avatarUrl = uri)
            if (ok) {
                // The local profile only takes the new URL after the server accepted it.
                userProfile = userProfile.copy(avatarUrl = uri)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(avatarUploadStatus = "Uploaded")
                onResult?.invoke(true, uri)
            } else {
                _community.value = _community.value.copy(avatarUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, uri)
            }
        }
    }

    fun uploadAvatar(context: Context, uri: Uri, onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(avatarUploadStatus = "Sign in required")
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(avatarUploadStatus = "Uploading…")
            val url = supabaseRepo.uploadMedia(context, s.userId, uri, "avatars")
            if (url == null) {
                _community.value = _community.value.copy(avatarUploadStatus = "Upload failed")
                // Unlike uploadAvatarBytes, a failed upload passes null rather than a message.
                onResult?.invoke(false, null)
                return@launch
            }
            val ok = supabaseRepo.updateProfile(s.userId, avatarUrl = url)
            if (ok) {
                userProfile = userProfile.copy(avatarUrl = url)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(avatarUploadStatus = "Uploaded")
                onResult?.invoke(true, url)
            } else {
                _community.value = _community.value.copy(avatarUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, url)
            }
        }
    }

    fun uploadBanner(context: Context, uri: Uri, onResult: ((Boolean, String?) -> Unit)? = null) {
        val s = authState
        viewModelScope.launch {
            if (s !is AuthState.LoggedIn) {
                _community.value = _community.value.copy(bannerUploadStatus = "Sign in required")
                onResult?.invoke(false, "Sign in required")
                return@launch
            }
            _community.value = _community.value.copy(bannerUploadStatus = "Uploading…")
            val url = supabaseRepo.uploadMedia(context, s.userId, uri, "banners")
            if (url == null) {
                _community.value = _community.value.copy(bannerUploadStatus = "Upload failed")
                onResult?.invoke(false, null)
                return@launch
            }
            val ok = supabaseRepo.updateProfile(s.userId, bannerUrl = url)
            if (ok) {
                userProfile = userProfile.copy(bannerUrl = url)
                storage.saveUserProfile(userProfile)
                _community.value = _community.value.copy(bannerUploadStatus = "Uploaded")
                onResult?.invoke(true, url)
            } else {
                _community.value = _community.value.copy(bannerUploadStatus = "Saved file but couldn't update profile")
                onResult?.invoke(false, url)
            }
        }
    }
}
