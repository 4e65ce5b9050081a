/*
 * Two OpenSubtitles searches feed one private search(), which builds a path-style URL, fetches it
 * on the IO dispatcher and hands the JSON array to parseSearchResults, which turns each entry into
 * a SubtitleTrack. The two searches differ only in how the query path is built and in the id
 * prefix. The chosen track's url goes to downloadSubtitleFile, which writes the file under the
 * cache folder. Searches throw on failure, while the download reports failure through its Result.
 */
package com.ixnonex.aniverse.data.subtitles

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Online caption search (OpenSubtitles REST search) and download of a chosen track into the
 * cache folder.
 */
object SubtitleRepository {

    /**
     * One client serves both the searches and the file downloads, so these timeouts apply to both.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Search filters are path segments appended to this base, each one "name-value".
     */
    private const val SEARCH_URL = "https://rest.opensubtitles.org/search"

    /** Episode search: the title with its season and episode as search fields. */
    suspend fun fetchOpenSubtitles(anilistId: Int, query: String, episode: Int, season: Int): List<SubtitleTrack> =
        search("$SEARCH_URL/episode-$episode/query-${encode(query)}/season-$season", "os_$anilistId")

    /** Title search: one free-text query with the SxxEyy tag appended. */
    suspend fun searchSubtitlesByTitle(titleQuery: String, season: Int, episode: Int): List<SubtitleTrack> =
        search("$SEARCH_URL/query-${encode(String.format(Locale.US, "%s S%02dE%02d", titleQuery, season, episode))}", "os_title")

    /**
     * Throws on a non-2xx answer or a malformed body, so callers must catch.
     */
    private suspend fun search(url: String, idPrefix: String): List<SubtitleTrack> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .addHeader("X-User-Agent", "TemporaryUserAgent")
            .addHeader("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // The body is read whole before parsing.
            parseSearchResults(resp.body!!.string(), idPrefix)
        }
    }

    /** Reads the search answer: one track per entry with a download link. */
    internal fun parseSearchResults(json: String, idPrefix: String): List<SubtitleTrack> {
        // The top level must be a JSON array; an object answer throws here.
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a download link are dropped, so the list can be shorter than the
            // answer.
            val link = item.optString("SubDownloadLink").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The language falls back to the ISO639 code run through normalizeLanguage when
            // LanguageName is blank.
            val language = item.optString("LanguageName").ifBlank { normalizeLanguage(item.optString("ISO639")) }
            // The id falls back to the entry's index when IDSubtitleFile is absent, giving for
            // example "os_title_3".
            SubtitleTrack(
                id = "${idPrefix}_${item.optString("IDSubtitleFile", i.toString())}",
                label = "$language · ${item.optString("SubFileName")}",
                language = language,
                url = link,
                isDefault = language.equals("English", true),
                source = "OpenSubtitles"
            )
        }
    }

    /** Language code ("en", "eng", "pt-BR") to its English name; blank gives "Unknown". */
    fun normalizeLanguage(code: String): String {
        if (code.isBlank()) return "Unknown"
        // An ill-formed tag gives an empty locale and so a blank name, and the code is then
        // returned as given; for example "pt-BR" gives "Portuguese".
        val name = Locale.forLanguageTag(code.trim()).getDisplayLanguage(Locale.ENGLISH)
        return name.ifBlank { code }
    }

    /** Downloads [track] into cacheDir/subtitles, unpacking gzip answers. */
    suspend fun downloadSubtitleFile(context: Context, track: SubtitleTrack): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(track.url).build()
            val bytes = client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Subtitle download failed: HTTP ${resp.code}")
                resp.body!!.bytes()
            }
            // A gzip body starts with the gzip magic bytes; a body of two bytes or fewer is always
            // kept as plain text.
            val isGzip = bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
            val content = if (isGzip) GZIPInputStream(bytes.inputStream()).use { it.readBytes() } else bytes
            val dir = File(context.cacheDir, "subtitles").apply { mkdirs() }
            // Unsafe filename characters become "_", so the same track id always maps to the same
            // file and a later download overwrites it.
            File(dir, track.id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".sub").apply { writeBytes(content) }
        }
    }

    /**
     * URLEncoder does form encoding, so its "+" is swapped for "%20" to suit a path segment; "One
     * Piece" becomes "one%20piece".
     */
    private fun encode(text: String): String = URLEncoder.encode(text.trim().lowercase(Locale.US), "UTF-8").replace("+", "%20")
}
