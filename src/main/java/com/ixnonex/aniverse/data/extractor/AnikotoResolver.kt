package com.ixnonex.aniverse.data.extractor

import android.util.Base64
import com.ixnonex.aniverse.data.AniListRepository
import com.ixnonex.aniverse.data.SkipInterval
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves streams for any anime via the MegaPlay embed.
 *
 * Flow:
 *   1. GET megaplay.buzz/stream/ani/{anilistId}/{episode}/{audio}?s={server}
 *      → extract data-id from the HTML
 *   2. GET /stream/getSources?id={dataId}&s=tcdn
 *      → JSON with enc field (AES-encrypted source URL), tracks and intro/outro
 *   3. Decrypt enc with hardcoded key/iv → source URL
 *
 * Falls back to scraping anikototv.to by title and to related AniList entries.
 */
object AnikotoResolver {

    // MegaPlay's static AES-256-CBC key and IV.
    // Key is zero-padded to 32 bytes for AES-256.
    private val MEGAPLAY_KEY = "i?LMTAx0Q6,:}50U".toByteArray(Charsets.UTF_8).copyOf(32)
    private val MEGAPLAY_IV  = "W0;27ToaUpl_P%'c".toByteArray(Charsets.UTF_8)

    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(14, TimeUnit.SECONDS)
        .build()

    private val streamCache = ConcurrentHashMap<String, DirectStreamResult>()
    private val aniListRepo = AniListRepository()

    /**
     * Full resolution flow with fallbacks:
     *   1. Cache hit
     *   2. MegaPlay with the requested audio
     *   3. Anikoto site scraping (when a title is given)
     *   4. Relation-aware fallback (PREQUEL/PARENT/SEQUEL, PREQUEL with episode offset)
     */
    suspend fun resolveStream(
        anilistId: Int,
        episode: Int,
        audio: String = "sub",
        animeTitle: String = ""
    ): DirectStreamResult? = withContext(Dispatchers.IO) {
        val aud = audio.lowercase()
        val cacheKey = "$anilistId:$episode:$aud"

        streamCache[cacheKey]?.let { return@withContext it }

        // Step 1: MegaPlay with preferred audio
        val result = resolveDirectMegaPlayWithServer(anilistId, episode, aud, "tcdn")
        if (result != null) {
            streamCache[cacheKey] = result
            return@withContext result
        }

        // Step 2: Try Anikoto site scraping
        if (animeTitle.isNotBlank()) {
            val fallback = resolveFromAnikotoSite(animeTitle, episode, aud)
            if (fallback != null) {
                streamCache[cacheKey] = fallback
                return@withContext fallback
            }
        }

        // Step 3: Relation fallbacks via AniList detail
        val relResult = resolveWithRelations(anilistId, episode, aud, animeTitle)
        if (relResult != null) {
            streamCache[cacheKey] = relResult
            return@withContext relResult
        }

        null
    }

    /**
     * Primary path: MegaPlay stream embed.
     * Returns DirectStreamResult with the decrypted stream URL + subs + intro/outro.
     *
     * @param server MegaPlay server query value for the embed page (defaults to "tcdn")
     */
    suspend fun resolveDirectMegaPlayWithServer(anilistId: Int, episode: Int, audio: String, server: String = "tcdn"): DirectStreamResult? =
        withContext(Dispatchers.IO) {
            try {
                val streamPageUrl =
                    "https://megaplay.buzz/stream/ani/$anilistId/$episode/$audio?s=$server"
                val pageHtml = client.newCall(
                    Request.Builder()
                        .url(streamPageUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", "https://megaplay.buzz/")
                        .build()
                ).execute().use { pageResponse ->
                    if (!pageResponse.isSuccessful) return@withContext null
                    pageResponse.body!!.string()
                }

                val dataId = Regex("""data-id=["']([^"']+)["']""")
                    .find(pageHtml)
                    ?.groupValues
                    ?.get(1)
                    ?: return@withContext null

                val sourcesResponse = client.newCall(
                    Request.Builder()
                        .url("https://megaplay.buzz/stream/getSources?id=$dataId&s=tcdn")
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", streamPageUrl)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    JSONObject(response.body!!.string())
                }

                val encValue = sourcesResponse.optString("enc")
                val encDecrypted = if (encValue.isNotBlank()) {
                    decryptMegaPlayPayload(encValue)
                } else null
                val plainSourceUrl = sourcesResponse.optJSONObject("sources")
                    ?.optString("file")
                    ?.takeIf { it.isNotBlank() }
                    ?: sourcesResponse.optJSONObject("sources")?.optString("url")?.takeIf { it.isNotBlank() }

                val sourceUrl = encDecrypted?.takeIf { it.isNotBlank() } ?: plainSourceUrl
                    ?: return@withContext null

                // Parse subtitle tracks.
                val tracks = sourcesResponse.optJSONArray("tracks")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val track = arr.optJSONObject(i) ?: return@mapNotNull null
                        val file =
                            track.optString("file").takeIf { it.isNotBlank() }
                                ?: track.optString("url").takeIf { it.isNotBlank() }
                                ?: return@mapNotNull null
                        val label = track.optString("label", "English")
                        SubtitleTrack(
                            id = "anikoto-sub-$i",
                            label = label,
                            language = label.take(3).lowercase(),
                            url = file,
                            isDefault = track.optBoolean("default", i == 0),
                            source = "Anikoto"
                        )
                    }
                }.orEmpty()

                // Parse intro/outro skip intervals (MegaPlay format: seconds, not ms)
                val introInterval = sourcesResponse.optJSONObject("intro")?.let { intro ->
                    val start = intro.optDouble("start", -1.0)
                    val end = intro.optDouble("end", -1.0)
                    if (start >= 0 && end > start) {
                        SkipInterval(
                            startTimeMs = (start * 1000).toLong(),
                            endTimeMs = (end * 1000).toLong(),
                            skipType = "Intro (OP)"
                        )
                    } else null
                }
                val outroInterval = sourcesResponse.optJSONObject("outro")?.let { outro ->
                    val start = outro.optDouble("start", -1.0)
                    val end = outro.optDouble("end", -1.0)
                    if (start >= 0 && end > start) {
                        SkipInterval(
                            startTimeMs = (start * 1000).toLong(),
                            endTimeMs = (end * 1000).toLong(),
                            skipType = "Outro (ED)"
                        )
                    } else null
                }

                DirectStreamResult(
                    serverName = "HD-1",
                    serverId = "hd-1-$audio",
                    streamUrl = DirectStreamResolver.buildProxiedStreamUrl(sourceUrl, "https://megaplay.buzz/"),
                    audio = audio,
                    headers = mapOf(
                        "User-Agent" to USER_AGENT,
                        "Referer" to "https://megaplay.buzz/",
                        "Origin" to "https://megaplay.buzz"
                    ),
                    subtitles = tracks,
                    introSkip = introInterval,
                    outroSkip = outroInterval
                )
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Fallback: search anikototv.to by title and resolve the MegaPlay embed it links to.
     */
    private suspend fun resolveFromAnikotoSite(animeTitle: String, episode: Int, audio: String): DirectStreamResult? =
        withContext(Dispatchers.IO) {
            if (animeTitle.isBlank()) return@withContext null
            try {
                // Search anikototv.to
                val searchUrl = "https://anikototv.to/filter?keyword=${java.net.URLEncoder.encode(animeTitle, "UTF-8")}"
                val searchHtml = client.newCall(
                    Request.Builder()
                        .url(searchUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", "https://anikototv.to/")
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; it.body!!.string() }

                // Extract first anime slug from results
                val slugMatch = Regex("""<a\s+class="name d-title"\s+href="https?://anikototv\.to/watch/([^"/]+)""").find(searchHtml)
                    ?: Regex("""<a\s+href="https?://anikototv\.to/watch/([^"/]+)""").find(searchHtml)
                    ?: return@withContext null
                val slug = slugMatch.groupValues[1]

                // Get anime ID from watch page
                val watchUrl = "https://anikototv.to/watch/$slug"
                val watchHtml = client.newCall(
                    Request.Builder()
                        .url(watchUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", "https://anikototv.to/")
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; it.body!!.string() }

                val internalId = Regex("""data-id="(\d+)"""").find(watchHtml)?.groupValues?.get(1)
                    ?: return@withContext null

                // Get episodes list
                val epListUrl = "https://anikototv.to/ajax/episode/list/$internalId"
                val epListResp = client.newCall(
                    Request.Builder()
                        .url(epListUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .addHeader("Referer", watchUrl)
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; JSONObject(it.body!!.string()) }

                val epListHtml = epListResp.optString("result")
                val ids = Regex("""<a\s+[^>]*data-num="$episode"[^>]*data-ids="([^"]+)"[^>]*>""")
                    .find(epListHtml)?.groupValues?.get(1)
                    ?: Regex("""<a\s+[^>]*data-ids="([^"]+)"[^>]*data-num="$episode"[^>]*>""")
                        .find(epListHtml)?.groupValues?.get(1)
                    ?: return@withContext null

                // Get servers list
                val serversUrl = "https://anikototv.to/ajax/server/list?servers=${java.net.URLEncoder.encode(ids, "UTF-8")}"
                val serversResp = client.newCall(
                    Request.Builder()
                        .url(serversUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .addHeader("Referer", "https://anikototv.to/")
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; JSONObject(it.body!!.string()) }

                val serversHtml = serversResp.optString("result")
                val linkId = if (audio.equals("dub", true)) {
                    Regex("""(?:servers-dub|servers\s+dub|data-type=["']dub["'])[\s\S]*?data-link-id=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                        .find(serversHtml)?.groupValues?.get(1)
                        ?: Regex("""data-link-id=["']([^"']+)["'][^>]*data-type=["']dub["']""", RegexOption.IGNORE_CASE)
                            .find(serversHtml)?.groupValues?.get(1)
                        ?: Regex("""data-type=["']dub["'][^>]*data-link-id=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                            .find(serversHtml)?.groupValues?.get(1)
                } else {
                    Regex("""(?:servers-sub|servers\s+sub|data-type=["']sub["'])[\s\S]*?data-link-id=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                        .find(serversHtml)?.groupValues?.get(1)
                        ?: Regex("""data-link-id=["']([^"']+)["'][^>]*data-type=["']sub["']""", RegexOption.IGNORE_CASE)
                            .find(serversHtml)?.groupValues?.get(1)
                        ?: Regex("""data-type=["']sub["'][^>]*data-link-id=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                            .find(serversHtml)?.groupValues?.get(1)
                        ?: Regex("""data-link-id="([^"]+)"""").find(serversHtml)?.groupValues?.get(1)
                } ?: return@withContext null

                // Get stream URL
                val serverUrl = "https://anikototv.to/ajax/server?get=${java.net.URLEncoder.encode(linkId, "UTF-8")}"
                val serverResp = client.newCall(
                    Request.Builder()
                        .url(serverUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .addHeader("Referer", "https://anikototv.to/")
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; JSONObject(it.body!!.string()) }

                val megaPlayUrl = serverResp.optJSONObject("result")?.optString("url") ?: return@withContext null
                if (!megaPlayUrl.contains("megaplay")) return@withContext null

                // Resolve through MegaPlay
                val pageHtml = client.newCall(
                    Request.Builder()
                        .url(megaPlayUrl)
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", "https://anikototv.to/")
                        .build()
                ).execute().use { it.body!!.string() }

                val dataId = Regex("""data-id=["']([^"']+)["']""").find(pageHtml)?.groupValues?.get(1) ?: return@withContext null

                val src = client.newCall(
                    Request.Builder()
                        .url("https://megaplay.buzz/stream/getSources?id=$dataId&s=tcdn")
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Referer", megaPlayUrl)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .build()
                ).execute().use { if (!it.isSuccessful) return@withContext null; JSONObject(it.body!!.string()) }

                val enc = src.optString("enc")
                val encUrl = (if (enc.isNotBlank()) decryptMegaPlayPayload(enc) else src.optJSONObject("sources")?.optString("file"))
                    ?.takeIf { it.isNotBlank() }
                    ?: return@withContext null

                DirectStreamResult(
                    serverName = "HD-1",
                    serverId = "hd-1-$audio",
                    streamUrl = DirectStreamResolver.buildProxiedStreamUrl(encUrl, "https://megaplay.buzz/"),
                    audio = audio,
                    headers = mapOf(
                        "User-Agent" to USER_AGENT,
                        "Referer" to "https://megaplay.buzz/",
                        "Origin" to "https://megaplay.buzz"
                    )
                )
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Relation-aware fallbacks when MegaPlay and Anikoto both miss.
     */
    private suspend fun resolveWithRelations(anilistId: Int, episode: Int, audio: String, animeTitle: String): DirectStreamResult? =
        withContext(Dispatchers.IO) {
            try {
                val anime = try { aniListRepo.detail(anilistId) } catch (_: Exception) { null } ?: return@withContext null
                val validRelations = anime.relations.filter {
                    it.relationType.equals("PREQUEL", true) ||
                    it.relationType.equals("PARENT", true) ||
                    it.relationType.equals("SEQUEL", true)
                }

                for (relation in validRelations) {
                    // Direct MegaPlay with relation ID
                    resolveDirectMegaPlayWithServer(relation.id, episode, audio)?.let { return@withContext it }

                    // PREQUEL offset: episode + prequel episode count
                    val relEp = relation.episodes
                    if (relation.relationType.equals("PREQUEL", true) && relEp != null && relEp > 0) {
                        val offsetEp = relEp + episode
                        resolveDirectMegaPlayWithServer(relation.id, offsetEp, audio)?.let { return@withContext it }
                    }

                    // Anikoto site search with relation title
                    val relTitle = relation.title.ifBlank { relation.romajiTitle.orEmpty() }
                    if (relTitle.isNotBlank()) {
                        resolveFromAnikotoSite(relTitle, episode, audio)?.let { return@withContext it }
                    }
                }
                null
            } catch (_: Exception) {
                null
            }
        }

    private fun decryptMegaPlayPayload(encValue: String): String? {
        val encryptedBytes = try {
            Base64.decode(encValue, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (_: Throwable) {
            try {
                java.util.Base64.getUrlDecoder().decode(encValue)
            } catch (_: Exception) {
                return null
            }
        }

        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(MEGAPLAY_KEY, "AES"),
                IvParameterSpec(MEGAPLAY_IV)
            )
            val decrypted = cipher.doFinal(encryptedBytes)
            val json = JSONObject(String(decrypted, Charsets.UTF_8))
            json.optString("file").takeIf { it.isNotBlank() }
                ?: json.optString("url").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
