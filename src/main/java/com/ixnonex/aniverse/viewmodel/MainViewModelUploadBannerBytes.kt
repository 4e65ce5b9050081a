package com.ixnonex.aniverse.viewmodel

import android.content.Context
import android.net.Uri

/**
 * Reads the whole stream into memory on the caller's dispatcher, returning null when no stream
 * opens.
 */
internal suspend fun MainViewModel.readBannerBytes(context: Context, uri: Uri): ByteArray? {
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
