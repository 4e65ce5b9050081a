/*
 * Asks one proxy API for an episode's stream and turns its JSON into a DirectStreamResult with a
 * stream URL, subtitles and skip intervals. The request goes through the shared
 * DirectStreamResolver client. A non-2xx status, a blank URL or any exception yields null, so
 * callers treat null as no stream. The returned headers carry a fixed User-Agent and Referer for
 * playback.
 */
package com.ixnonex.aniverse.data.extractor

import com.ixnonex.aniverse.data.SkipInterval
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import okhttp3.Request
import org.json.JSONObject

/**
 * ──────────────────────────────────────────────────────────────────────────
 *  YUMEZONE ZOKO RESOLVER
 * ──────────────────────────────────────────────────────────────────────────
 */
suspend fun resolveYumeZoneZoko(
    malId: Int?,
    anilistId: Int,
    episode: Int,
    audio: String
): DirectStreamResult? {
    try {
        // API endpoint of Yumezone Zoko proxy
        val targetMal = malId ?: anilistId
        val url = "https://yumezone.qzz.io/api/zoko/source?mal=$targetMal&ani=$anilistId&ep=$episode&lang=$audio"
        
        val req = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .addHeader("Accept", "application/json")
            .build()

        DirectStreamResolver.client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return null
            
            val bodyStr = response.body!!.string()
            val data = JSONObject(bodyStr)
            
            // Extract HLS stream URL (accepting both raw stream_url or proxied_m3u8)
            var streamUrl = data.optString("stream_url")
            val proxiedM3u8 = data.optString("proxied_m3u8")
            
            // A proxied playlist wins over stream_url, and a relative path such as '/m3u8/x' is
            // prefixed with the proxy host.
            var finalStreamUrl = if (proxiedM3u8.isNotBlank()) {
                if (proxiedM3u8.startsWith("http")) proxiedM3u8 else "https://yumezone.qzz.io$proxiedM3u8"
            } else {
                streamUrl
            }

            if (finalStreamUrl.isBlank()) return null

            // Extract subtitles / tracks array
            val subtitlesList = mutableListOf<SubtitleTrack>()
            // Tracks are read from 'subtitles', or from 'tracks' when that array is absent.
            // Entries that are not objects, or that have neither a url nor a file, are skipped.
            val subsArr = data.optJSONArray("subtitles") ?: data.optJSONArray("tracks")
            if (subsArr != null) {
                for (i in 0 until subsArr.length()) {
                    val s = subsArr.optJSONObject(i) ?: continue
                    val subUrl = s.optString("url").ifBlank { s.optString("file") }
                    // The label falls back from language to label to English. The language code is
                    // the label's first three letters in lowercase, so 'English' gives 'eng'.
                    val subLabel = s.optString("language", s.optString("label", "English"))
                    if (subUrl.isNullOrBlank()) continue
                    // A track's 'default' flag is used when present; otherwise only index 0 is
                    // marked default.
                    subtitlesList.add(
                        SubtitleTrack(
                            id = "zoko-sub-$i",
                            label = subLabel,
                            language = subLabel.take(3).lowercase(),
                            url = subUrl,
                            isDefault = s.optBoolean("default", i == 0),
                            source = "Zoko"
                        )
                    )
                }
            }

            // Parse intro/outro skip intervals
            val skipObj = data.optJSONObject("skip")
            // Intervals are looked up under 'skip' first, then at the top level. Missing bounds
            // default to -1, so the start >= 0 and end > start check rejects them.
            val introObj = skipObj?.optJSONObject("intro") ?: data.optJSONObject("intro")
            var introSkip: SkipInterval? = null
            if (introObj != null) {
                val start = introObj.optDouble("start", -1.0)
                val end = introObj.optDouble("end", -1.0)
                if (start >= 0 && end > start) {
                    // Seconds are converted to milliseconds and truncated, so a start of 85.5
                    // gives 85500.
                    introSkip = SkipInterval((start * 1000).toLong(), (end * 1000).toLong(), "Intro (OP)")
                }
            }

            val outroObj = skipObj?.optJSONObject("outro") ?: data.optJSONObject("outro")
            var outroSkip: SkipInterval? = null
            if (outroObj != null) {
                val start = outroObj.optDouble("start", -1.0)
                val end = outroObj.optDouble("end", -1.0)
                if (start >= 0 && end > start) {
                    outroSkip = SkipInterval((start * 1000).toLong(), (end * 1000).toLong(), "Outro (ED)")
                }
            }

            return DirectStreamResult(
                serverId = "yumezone-zoko-direct-$audio",
                serverName = "Zoko HD",
                streamUrl = finalStreamUrl,
                isHls = true,
                audio = audio,
                headers = mapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
                    "Referer" to "https://zokoanime.video/"
                ),
                subtitles = subtitlesList,
                introSkip = introSkip,
                outroSkip = outroSkip,
                isDirect = true
            )
        }
    } catch (_: Exception) {
        // Network errors, JSON parsing errors and a null response body all end here and return
        // null.
        return null
    }
}
