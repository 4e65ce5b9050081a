/*
 * Downloads or reads a single manga page and saves it as a new image in the device gallery. The
 * bytes are loaded first, then the name and MIME type are derived from the URL and title, and only
 * then is the MediaStore row created and written.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Writes one manga page (a web URL or a downloaded file) to Pictures/Zenkai through MediaStore.
 * Throws when the page cannot be read or written.
 */
internal suspend fun saveMangaPageToGallery(
    context: Context,
    url: String,
    title: String,
    pageIndex: Int,
    headers: Map<String, String>
) = withContext(Dispatchers.IO) {
    val bytes = if (url.startsWith("http://") || url.startsWith("https://")) {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        // use() closes the response. A non-2xx status or a missing body throws before anything is
        // inserted.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body?.bytes() ?: throw IOException("Empty body")
        }
    } else {
        File(url.removePrefix("file://")).readBytes()
    }
    // The query string is cut off, then the text after the last dot is taken. For example,
    // ".../01.PNG?t=1" gives "png", while ".../page" gives "com/page", which is not an allowed
    // extension and falls back to "jpg".
    val ext = url.substringBefore('?').substringAfterLast('.', "jpg").lowercase().takeIf { it in setOf("jpg", "jpeg", "png", "webp") } ?: "jpg"
    // For example, "One Piece: Ch.1" becomes "One Piece Ch1". A title with no allowed characters
    // becomes "Manga".
    val safeTitle = title.replace(Regex("[^A-Za-z0-9 _-]"), "").trim().ifEmpty { "Manga" }
    val values = ContentValues().apply {
        // The page number is 1-based in the name, and the millisecond timestamp keeps repeated
        // saves of the same page from colliding.
        put(MediaStore.Images.Media.DISPLAY_NAME, "${safeTitle}_page_${pageIndex + 1}_${System.currentTimeMillis()}.$ext")
        put(MediaStore.Images.Media.MIME_TYPE, if (ext == "jpg") "image/jpeg" else "image/$ext")
        // RELATIVE_PATH exists only from Android 10 (API 29). Older versions get no subfolder
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Zenkai")
        }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("MediaStore insert failed")
    // A null stream means nothing was written, and that is reported as an IOException.
    resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Cannot open $uri")
}
