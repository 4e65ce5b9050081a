/*
 * Keeps downloaded bytes in a process-wide map keyed by URL and fetches missing ones over a shared
 * OkHttp client with 15 s connect and 20 s read timeouts.
 */
package com.ixnonex.aniverse.ui.components.decorations

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ApngMemoryCache {
    private val cache = ConcurrentHashMap<String, ByteArray>(64)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun get(url: String): ByteArray? = cache[url]

    suspend fun loadBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // Rechecks the map, since another caller may have stored this URL after the caller's own
        // get missed.
        cache[url]?.let { return@withContext it }
        runCatching {
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body!!.bytes().also { cache[url] = it }
            }
        }.getOrNull()
    }
}
