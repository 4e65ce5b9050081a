/*
 * Runs the same avatar upload as uploadAvatar, but for bytes already in memory, so there is no
 * resolver read here.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.supabase.AuthState

internal suspend fun MainViewModel.uploadAvatarBytes(state: AuthState, bytes: ByteArray, mimeType: String, onResult: ((Boolean, String?) -> Unit)?) {
    try {
        val userId = if (state is AuthState.LoggedIn) state.userId else "local_user"
        val uploadResult = supabaseRepo.uploadImage(userId, bytes, mimeType, "avatar")
        if (uploadResult.isSuccess) {
            updateCloudProfile(avatarUrl = uploadResult.getOrNull()!!)
            onResult?.invoke(true, null)
        }
        // This also runs after the success branch, but a successful Result holds no exception, so
        // only one callback fires.
        uploadResult.exceptionOrNull()?.let { error ->
            onResult?.invoke(false, error.localizedMessage ?: "Upload failed")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        onResult?.invoke(false, e.localizedMessage ?: "Upload failed")
    }
}
