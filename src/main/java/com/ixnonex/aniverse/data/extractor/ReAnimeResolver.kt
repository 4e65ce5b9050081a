package com.ixnonex.aniverse.data.extractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves the ReAnime (HD-2) stream from the Anivexa worker's "reanime" route. Its streams sit on
 * flixcloud, which the generic Anivexa path skips, so they are taken here and played through the
 * local proxy with the flixcloud referer. The stream whose server matches the preferred one wins,
 * else the first; every stream is offered as an available server.
 */
object ReAnimeResolver {

    private const val REFERER = "https://flixcloud.cc/"
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    suspend fun resolveStream(
        anilistId: Int,
        episode: Int,
        audio: String,
        animeTitle: String,
        preferredServer: String
    ): DirectStreamResult? = withContext(Dispatchers.IO) {
        val aud = audio.lowercase()
        try {
            val request = Request.Builder()
                .url("${DirectStreamResolver.ANIVEXA_WORKER_BASE}/watch/reanime/$anilistId/$aud/reanime-$episode")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("Accept", "application/json")
                .build()
            DirectStreamResolver.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                parseStreams(JSONObject(response.body!!.string()), aud, preferredServer)
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Reads `streams[]` (or `sources[]`) entries `{url|file, server, referer}`; null when none has a URL. */
    internal fun parseStreams(json: JSONObject, audio: String, preferredServer: String): DirectStreamResult? {
        val arr = json.optJSONArray("streams") ?: json.optJSONArray("sources") ?: return null
        val options = (0 until arr.length()).mapNotNull { i ->
            val stream = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = stream.optString("url").ifBlank { stream.optString("file") }
            if (url.isBlank()) return@mapNotNull null
            val referer = stream.optString("referer").ifBlank { REFERER }
            StreamServerOption(
                serverId = "hd-2-$audio-${i + 1}",
                serverName = stream.optString("server").ifBlank { "HD-2" },
                streamUrl = DirectStreamResolver.buildProxiedStreamUrl(url, referer),
                isHls = url.contains(".m3u8", ignoreCase = true),
                headers = mapOf("User-Agent" to USER_AGENT, "Referer" to referer, "Origin" to referer.removeSuffix("/"))
            )
        }
        val chosen = options.firstOrNull { it.serverName.equals(preferredServer, ignoreCase = true) }
            ?: options.firstOrNull()
            ?: return null
        return DirectStreamResult(
            serverId = "hd-2-$audio",
            serverName = "HD-2",
            streamUrl = chosen.streamUrl,
            isHls = chosen.isHls,
            audio = audio,
            headers = chosen.headers,
            availableServers = options
        )
    }
}
