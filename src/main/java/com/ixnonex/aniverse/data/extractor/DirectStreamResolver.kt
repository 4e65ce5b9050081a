package com.ixnonex.aniverse.data.extractor

import android.net.Uri
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.SkipInterval
import com.ixnonex.aniverse.data.config.DynamicConfigManager
import com.ixnonex.aniverse.data.mapping.AnimeMappingRepository
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import com.ixnonex.aniverse.player.StreamProxyServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Shared singleton, so both caches live for the whole process and nothing here ever removes an
 * entry.
 */
object DirectStreamResolver {
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(14, TimeUnit.SECONDS)
        .build()
    /**
     * Holds only non-null results, so a failed lookup is retried on the next call instead of being
     * remembered.
     */
    internal val directStreamCache = ConcurrentHashMap<String, DirectStreamResult>()
    internal val availableProvidersCache = ConcurrentHashMap<String, List<Provider>>()

    private const val ANIVEXA_VERCEL_FALLBACK = "https://stream-fallback.example/api/anivexa"
    /**
     * This is a getter, so the config is read on every use and a changed worker URL applies to the
     * next request.
     */
    internal val ANIVEXA_WORKER_BASE: String get() = DynamicConfigManager.getWorkerUrl("zenkai_stream_proxy", "https://stream-proxy.example")
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    // Boolean overload mapping to sub/dub
    suspend fun getAvailableDirectProviders(anilistId: Int, isDub: Boolean, episode: Int = 1): List<Provider> {
        return getAvailableDirectProviders(audioMode = if (isDub) "dub" else "sub", anilistId = anilistId, episode = episode)
    }

    internal fun createProviderForDirectKey(key: String, audio: String): Provider? {
        // Several aliases map to one provider. The multi-audio entry ignores the audio argument,
        // and unknown keys give null.
        return when (key.lowercase()) {
            "anikoto", "hd1", "hd-1" -> Provider("hd-1-$audio", "HD-1", "https://anikoto.to", "Direct HD", isDirectStream = true)
            "reanime", "hd2", "hd-2" -> Provider("hd-2-$audio", "HD-2", "https://reanime.to", "Direct HD", isDirectStream = true)
            "animedekho", "acdn", "dekho", "hd-1-multi", "animesalt" -> Provider("hd-1-multi", "HD-1", "https://animedekho.app", "Multi-Audio", isDirectStream = true, isMultiAudio = true)
            else -> null
        }
    }

    fun getDefaultDirectProviders(audioMode: String): List<Provider> {
        // Any mode other than "multi" or "dub", including an empty string, falls through to the
        // sub list.
        return when (audioMode.lowercase()) {
            "multi" -> listOf(
                Provider("hd-1-multi", "HD-1", "https://animedekho.app", "Multi-Audio", isDirectStream = true, isMultiAudio = true)
            )
            "dub" -> listOf(
                Provider("hd-1-dub", "HD-1", "https://anikoto.to", "Direct HD", isDirectStream = true),
                Provider("hd-2-dub", "HD-2", "https://reanime.to", "Direct HD", isDirectStream = true)
            )
            else -> listOf(
                Provider("hd-1-sub", "HD-1", "https://anikoto.to", "Direct HD", isDirectStream = true),
                Provider("hd-2-sub", "HD-2", "https://reanime.to", "Direct HD", isDirectStream = true)
            )
        }
    }

    fun getDefaultDirectProviders(isDub: Boolean): List<Provider> {
        return getDefaultDirectProviders(if (isDub) "dub" else "sub")
    }

    suspend fun resolveDirectStream(anilistId: Int, episode: Int, providerId: String, isDub: Boolean, animeTitle: String = ""): DirectStreamResult? = withContext(Dispatchers.IO) {
        // Ids containing "salt" or "dekho" go down the multi-audio path as well as "multi".
        val isMulti = providerId.contains("multi", ignoreCase = true) || providerId.contains("salt", ignoreCase = true) || providerId.contains("dekho", ignoreCase = true)
        // Any "2" anywhere in the id selects the second slot, not only "hd-2".
        val is2Provider = providerId.contains("2") || providerId.contains("reanime", ignoreCase = true) || providerId.contains("dekho", ignoreCase = true)
        val audio = if (isMulti) "multi" else if (isDub) "dub" else "sub"

        // The key uses the derived audio, so in multi mode isDub does not split the cache.
        val cacheKey = "$providerId:$anilistId:$episode:$audio"
        directStreamCache[cacheKey]?.let { return@withContext it }

        val result = if (isMulti) {
            resolveMultiAudioDirect(anilistId, episode, animeTitle, is2Provider)
        } else {
            val slot = if (is2Provider) "hd-2" else "hd-1"
            resolveParallelReAnimeAndAnikoto(slot, audio, anilistId, episode, animeTitle)
        }

        // Only non-null results are cached, and a multi request's non-multi fallback is not, so
        // either is retried on the next call.
        result?.takeIf { !isMulti || it.audio == "multi" }?.let { directStreamCache[cacheKey] = it }
        result
    }

    /**
     * Resolves the HD-1 multi-audio stream through the multi-audio extractor,
     * falling back to AnimeSalt scraping when it yields nothing.
     */
    private suspend fun resolveMultiAudioDirect(
        anilistId: Int,
        episode: Int,
        animeTitle: String,
        isServer2: Boolean
    ): DirectStreamResult? {
        try {
            val serverList = com.ixnonex.aniverse.data.extractor.MultiAudioExtractor.extractServers(anilistId, episode, animeTitle)
            if (serverList.isNotEmpty()) {
                // The first server in the extractor's order is taken as the best one.
                val bestServer = serverList[0]
                return DirectStreamResult(
                    serverId = "hd-1-multi",
                    serverName = "HD-1",
                    streamUrl = bestServer.streamUrl,
                    isHls = bestServer.streamUrl.contains(".m3u8", ignoreCase = true),
                    audio = "multi",
                    headers = bestServer.headers,
                    isDirect = bestServer.isDirectStream
                )
            }
        } catch (_: Exception) {
        }
        // Fallback to AnimeSalt if MultiAudioExtractor fails
        return resolveAnimeSaltDirect(anilistId, episode, animeTitle)
    }

    private suspend fun resolveAnimeSaltDirect(anilistId: Int, episode: Int, animeTitle: String): DirectStreamResult? {
        // If mapping throws, scraping and the extractor are skipped entirely and the "kaa" sub
        // stream is used.
        val candidates = try {
            val resolved = AnimeMappingRepository.resolveCandidate(
                anilistId = anilistId,
                episode = episode,
                fallbackTitle = animeTitle
            )
            val slug = resolved.saltId
            // A missing season counts as 1. For example, season 2, episode 5 gives
            // "/episode/<slug>-2x5/".
            val season = resolved.season ?: 1
            val epNum = resolved.finalEp
            if (resolved.isMovie) {
                val path = "/movies/$slug/"
                listOf(
                    "https://animesalt.cx$path",
                    "https://animesalt.ro$path",
                    "https://animesalt.ac$path"
                )
            } else {
                val path = "/episode/$slug-${season}x${epNum}/"
                listOf(
                    "https://animesalt.cx$path",
                    "https://animesalt.ro$path",
                    "https://animesalt.ac$path"
                )
            }
        } catch (_: Exception) {
            // Mapping failed: fall back to the Anivexa provider stream
            return fetchAnivexaProviderStream("kaa", anilistId, episode, "sub")
        }

        // Mirrors are tried in order and the first one that yields a stream wins. A failure on one
        // mirror moves on to the next.
        for (targetUrl in candidates) {
            try {
                val request = Request.Builder()
                    .url(targetUrl)
                    .addHeader("User-Agent", USER_AGENT)
                    .addHeader("Referer", "https://animesalt.cx/")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val html = response.body!!.string()

                        // Look for the as-cdn video embed on the page
                        val hiddenUrlMatch = Regex("""(?:https?:)?//(as-cdn\d+\.top)/video/([a-f0-9]+)""", RegexOption.IGNORE_CASE).find(html)
                        if (hiddenUrlMatch != null) {
                            val cdnDomain = hiddenUrlMatch.groupValues[1]
                            val movId = hiddenUrlMatch.groupValues[2]
                            val fallbackServers = com.ixnonex.aniverse.data.extractor.MultiAudioExtractor.resolveAsCdnDirectM3u8(cdnDomain, movId)
                            if (fallbackServers != null) {
                                return DirectStreamResult(
                                    serverId = "hd-1-multi",
                                    serverName = "HD-1",
                                    streamUrl = fallbackServers.streamUrl,
                                    isHls = true,
                                    audio = "multi",
                                    headers = fallbackServers.headers,
                                    isDirect = true
                                )
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Fall back to the multi-audio extractor
        try {
            // Reached only when no mirror produced a stream.
            val toolServers = com.ixnonex.aniverse.data.extractor.MultiAudioExtractor.extractServers(anilistId, episode, animeTitle)
            if (toolServers.isNotEmpty()) {
                val bestServer = toolServers.first()
                return DirectStreamResult(
                    serverId = "hd-1-multi",
                    serverName = "HD-1",
                    streamUrl = bestServer.streamUrl,
                    isHls = bestServer.streamUrl.contains(".m3u8", ignoreCase = true),
                    audio = "multi",
                    headers = bestServer.headers,
                    isDirect = bestServer.isDirectStream
                )
            }
        } catch (_: Exception) {
        }

        // Last resort: Anivexa provider stream
        return fetchAnivexaProviderStream("kaa", anilistId, episode, "sub")
    }

    /**
     * Resolves a direct stream for an Anivexa provider, trying the worker first and then the fallback endpoint.
     */
    fun fetchAnivexaProviderStream(provider: String, anilistId: Int, episode: Int, audio: String): DirectStreamResult? {
        // The worker is tried first and the fallback second. For example, provider "kaa", id 21,
        // "sub" and episode 3 give the worker path "/watch/kaa/21/sub/kaa-3".
        val urls = listOf(
            "$ANIVEXA_WORKER_BASE/watch/$provider/$anilistId/$audio/$provider-$episode",
            "$ANIVEXA_VERCEL_FALLBACK?provider=$provider&id=$anilistId&audio=$audio&ep=$episode"
        )

        for (url in urls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", USER_AGENT)
                    .addHeader("Accept", "application/json")
                    .build()

                // execute() blocks. This function is not suspending, so direct callers must stay
                // off the main thread.
                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body!!.string()
                    val json = JSONObject(body)

                    // Lookup order is top-level "stream_url", then the first "streams" entry, then
                    // the first "sources" entry. A referer found at the top level wins over any
                    // per-stream one.
                    var streamUrlStr: String? = json.optString("stream_url").takeIf { it.isNotBlank() }
                    var refererStr: String? = json.optJSONObject("headers")?.optString("Referer")

                    if (streamUrlStr.isNullOrBlank()) {
                        val streamsArr = json.optJSONArray("streams")
                        // Only element 0 of each array is read. Later entries are ignored even
                        // when the first has no URL.
                        if (streamsArr != null && streamsArr.length() > 0) {
                            val firstStream = streamsArr.optJSONObject(0)
                            streamUrlStr = firstStream?.optString("url")
                            if (refererStr.isNullOrBlank()) refererStr = firstStream?.optJSONObject("headers")?.optString("Referer")?.takeIf { it.isNotBlank() } ?: firstStream?.optString("referer")
                        }
                    }

                    if (streamUrlStr.isNullOrBlank()) {
                        val sourcesArr = json.optJSONArray("sources")
                        if (sourcesArr != null && sourcesArr.length() > 0) {
                            val firstStream = sourcesArr.optJSONObject(0)
                            streamUrlStr = firstStream?.optString("url")?.takeIf { it.isNotBlank() } ?: firstStream?.optString("file")
                            if (refererStr.isNullOrBlank()) refererStr = firstStream?.optJSONObject("headers")?.optString("Referer")?.takeIf { it.isNotBlank() } ?: firstStream?.optString("referer")
                        }
                    }

                    // A missing or blank URL returns null, which moves the loop on to the next
                    // endpoint.
                    var streamUrl = streamUrlStr?.takeIf { it.isNotBlank() } ?: return@use null

                    // FlixCloud and Megaplay streams are skipped
                    if (streamUrl.contains("flixcloud", ignoreCase = true) || 
                        streamUrl.contains("megaplay", ignoreCase = true)) {
                        return@use null
                    }

                    // When "server" is absent, the provider name is capitalised, so "kaa" becomes
                    // "Kaa".
                    val serverName = json.optString("server", provider.replaceFirstChar { it.uppercase() })
                    var subs = mutableListOf<SubtitleTrack>()
                    val subsArr = json.optJSONArray("subtitles") ?: json.optJSONArray("tracks")
                    if (subsArr != null) {
                        for (s in 0 until subsArr.length()) {
                            val obj = subsArr.optJSONObject(s)
                            if (obj != null) {
                                val subUrlStr = obj.optString("url").takeIf { it.isNotBlank() } ?: obj.optString("file")
                                // The label comes from "language", then "label", then "English".
                                // The code is the first three letters lowercased, so "English"
                                // gives "eng".
                                val subLabelStr = obj.optString("language", obj.optString("label", "English"))
                                if (!subUrlStr.isNullOrBlank()) {
                                    subs.add(
                                        SubtitleTrack(
                                            id = "prov-sub-$s",
                                            label = subLabelStr,
                                            language = subLabelStr.take(3).lowercase(),
                                            url = subUrlStr,
                                            isDefault = obj.optBoolean("default", s == 0),
                                            source = provider.replaceFirstChar { it.uppercase() }
                                        )
                                    )
                                }
                            }
                        }
                    }

                    var introSkip: SkipInterval? = null
                    var outroSkip: SkipInterval? = null

                    json.optJSONObject("intro")?.let { obj ->
                        val start = obj.optDouble("start", -1.0)
                        val end = obj.optDouble("end", -1.0)
                        // Missing fields read as -1 and are dropped, as is any end not after
                        // start. Seconds become milliseconds, so 85.5 gives 85500.
                        if (start >= 0 && end > start) {
                            introSkip = SkipInterval((start * 1000).toLong(), (end * 1000).toLong(), "Intro (OP)")
                        }
                    }
                    json.optJSONObject("outro")?.let { obj ->
                        val start = obj.optDouble("start", -1.0)
                        val end = obj.optDouble("end", -1.0)
                        if (start >= 0 && end > start) {
                            outroSkip = SkipInterval((start * 1000).toLong(), (end * 1000).toLong(), "Outro (ED)")
                        }
                    }

                    val headers = mutableMapOf(
                        "User-Agent" to USER_AGENT
                    )

                    // Known providers get a fixed referer. Any other provider uses the stream's
                    // own host with a trailing slash, and a host that can't be parsed falls back
                    // to the default.
                    val defaultReferer = when (provider) {
                        "anibd" -> "https://playeng.animeapps.top/"
                        "anikoto" -> "https://megaplay.buzz/"
                        "kaa" -> "https://krussdomi.com/"
                        "aniwaves" -> "https://aniwave.to/"
                        "anizone" -> "https://anizone.to/"
                        "reanime" -> "https://flixcloud.cc/"
                        else -> {
                            var parsedDomain = ""
                            try { parsedDomain = Uri.parse(streamUrl).host ?: "" } catch (_: Exception) {}
                            if (parsedDomain.isBlank()) "https://flixcloud.cc/" else "https://$parsedDomain/"
                        }
                    }

                    // A referer supplied in the response always overrides the per-provider
                    // default.
                    val ref = if (refererStr.isNullOrBlank()) defaultReferer else refererStr
                    headers["Referer"] = ref
                    // Origin is the referer with one trailing slash removed.
                    headers["Origin"] = ref.removeSuffix("/")

                    // Route through the local proxy unless the URL is already proxied
                    val finalStreamUrl = if (streamUrl.contains("/proxy?url=")) {
                        streamUrl
                    } else {
                        buildProxiedStreamUrl(streamUrl, ref)
                    }

                    DirectStreamResult(
                        serverId = "$provider-$audio",
                        serverName = "$serverName (Direct HD)",
                        streamUrl = finalStreamUrl,
                        isHls = streamUrl.contains(".m3u8", ignoreCase = true) || finalStreamUrl.contains(".m3u8", ignoreCase = true),
                        audio = audio,
                        headers = headers,
                        subtitles = subs,
                        introSkip = introSkip,
                        outroSkip = outroSkip,
                        isDirect = true
                    )
                }
                // The first non-null result ends the loop. Null or an exception falls through to
                // the next URL, and null is returned after both have failed.
                if (result != null) return result
            } catch (_: Exception) {
                // Try the next URL
            }
        }
        return null
    }

    /**
     * Wraps a stream URL in a proxy URL that carries the referer, origin and user agent headers.
     */
    fun buildProxiedStreamUrl(originalUrl: String, referer: String = "https://flixcloud.cc/"): String {
        // If building the proxy URL throws, the unproxied URL is returned so playback can still
        // try it directly.
        return try {
            val headers = mapOf(
                "Referer" to referer,
                "Origin" to referer.removeSuffix("/"),
                "User-Agent" to USER_AGENT
            )
            StreamProxyServer.buildProxyUrl(
                targetUrl = originalUrl,
                headers = headers
            )
        } catch (_: Exception) {
            originalUrl
        }
    }

}
