/*
 * Reads an image from a content URI on the IO dispatcher and uploads it through supabaseRepo as an
 * avatar. On success it saves the returned URL with updateCloudProfile, and it reports the outcome
 * through the optional onResult callback as success plus an error message.
 */
package com.ixnonex.aniverse.viewmodel

import android.content.Context
import android.net.Uri
import com.ixnonex.aniverse.data.supabase.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.uploadAvatar(context: Context, uri: Uri, state: AuthState, onResult: ((Boolean, String?) -> Unit)?) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return
        
        // When the resolver reports no type, image/jpeg is assumed.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Without a LoggedIn state, the image is uploaded under the literal id local_user.
        val userId = if (state is AuthState.LoggedIn) state.userId else "local_user"
        
        val uploadResult = supabaseRepo.uploadImage(userId, bytes, mimeType, "avatar")
        
        if (uploadResult.isSuccess) {
            val newAvatarUrl = uploadResult.getOrNull()!!
            updateCloudProfile(avatarUrl = newAvatarUrl)
            onResult?.invoke(true, null)
        } else {
            uploadResult.exceptionOrNull()?.let { error ->
                onResult?.invoke(false, error.localizedMessage ?: "Upload failed")
            }
        }
    } catch (e: Exception) {
        // An exception from reading, uploading or updating the profile is reported to onResult as
        // a failure.
        e.printStackTrace()
        onResult?.invoke(false, e.localizedMessage ?: "Upload failed")
    }
}
