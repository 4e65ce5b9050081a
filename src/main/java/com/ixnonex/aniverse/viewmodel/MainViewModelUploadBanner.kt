/*
 * Reads the image off the main thread, uploads it to the banner folder, and on success saves the
 * returned URL to the cloud profile before reporting through onResult.
 */
package com.ixnonex.aniverse.viewmodel

import android.content.Context
import android.net.Uri
import com.ixnonex.aniverse.data.supabase.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.uploadBannerImage(
    context: Context,
    uri: Uri,
    state: AuthState,
    onResult: ((Boolean, String?) -> Unit)?
) {
    try {
        // A null read returns without ever calling onResult.
        val bytes = withContext(Dispatchers.IO) { readBannerBytes(context, uri) } ?: return
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Any state other than LoggedIn uploads under local_user.
        val userId = (state as? AuthState.LoggedIn)?.userId ?: "local_user"
        val result = supabaseRepo.uploadImage(userId, bytes, mimeType, folder = "banner")
        result.onSuccess { url ->
            updateCloudProfile(bannerUrl = url)
            onResult?.invoke(true, null)
        }.onFailure { error ->
            onResult?.invoke(false, error.localizedMessage ?: "Upload failed")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Thrown exceptions are reported the same way as a failed result.
        onResult?.invoke(false, e.localizedMessage ?: "Upload failed")
    }
}
