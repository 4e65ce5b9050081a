/*
 * Fetches a URL into a file on the IO dispatcher, making up to three attempts with the
 * DownloadManager's OkHttp client and fixed User-Agent and Referer headers. Each attempt streams
 * the response body into a temporary sibling file and renames it onto the destination only when it
 * is non-empty. Any exception, including a non-2xx status or a missing body, counts as a failed
 * attempt.
 */
package com.ixnonex.aniverse.data.download

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Download a file with simple retry/backoff.
 */
internal suspend fun DownloadManager.downloadFileWithRetry(url: String, dest: File) {
    withContext(Dispatchers.IO) {
        val maxAttempts = 3
        var attempt = 1
        var lastError: Exception? = null

        while (attempt <= maxAttempts) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 Aniverse/1.0")
                    .header("Referer", "https://weebcentral.com/")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} downloading image")
                    val body = response.body ?: throw IllegalStateException("Empty image body")
                    // Writing to a ".tmp" sibling first means dest only appears once a complete,
                    // non-empty body has been copied.
                    val tempFile = File(dest.absolutePath + ".tmp")
                    tempFile.outputStream().use { out ->
                        body.byteStream().copyTo(out)
                    }
                    if (tempFile.length() <= 0) {
                        tempFile.delete()
                        throw IllegalStateException("Downloaded file is empty")
                    }
                    tempFile.renameTo(dest)
                    // Leaves the whole withContext block on success, so the loop and the retry
                    // logic are skipped.
                    return@withContext
                }
            } catch (e: Exception) {
                lastError = e
                // Failures on attempts 1 and 2 wait 1000 ms times the attempt number (1 s, then 2
                // s) before retrying, and the third failure is rethrown to the caller.
                if (attempt == maxAttempts) throw lastError
                // backoff
                delay(1000L * attempt)
            }
            attempt++
        }

        throw lastError ?: IllegalStateException("Failed to download image after retries")
    }
}
