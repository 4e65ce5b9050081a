/*
 * Fetches TMDB show data through a proxy endpoint with one shared OkHttp client and keeps the
 * results in in-memory caches that live as long as the process. Each public suspend function
 * switches to Dispatchers.IO and makes blocking calls there. getArtwork first gets a TMDB id and
 * type from resolveTmdbId, then requests the images and picks one backdrop and one logo. The
 * season functions parse a show's season list or one season's episodes. A non-2xx response stores
 * an empty or null result, while a thrown exception stores nothing, so the next call tries the
 * network again.
 */
package com.ixnonex.aniverse.data.tmdb

import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * As a singleton, its client and caches are shared by every caller and every thread, which is why
 * the maps below are safe for concurrent use.
 */
object TmdbRepository {
    private const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p"
    private const val TMDB_VERCEL_BASE = "https://media-proxy.example/api/tmdb"

    /**
     * OkHttp applies these dispatcher limits to enqueued calls; the execute calls in this object
     * run synchronously on the calling IO thread.
     */
    internal val client = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 32
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Caches. The null-holding ones (a cached miss) are synchronized maps, as a ConcurrentHashMap
    // cannot hold null; the season fetches run in parallel on IO threads.
    private val artworkCache: MutableMap<String, TmdbArtwork?> = Collections.synchronizedMap(mutableMapOf())
    internal val detailsCache: MutableMap<String, TmdbDetails?> = Collections.synchronizedMap(mutableMapOf())
    internal val idCache: MutableMap<String, TmdbSearchResult?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * No cached value here is ever null, so a ConcurrentHashMap can be used.
     */
    private val showSeasonsCache = ConcurrentHashMap<Int, List<TmdbSeasonInfo>>() // tmdbId -> seasonInfos
    // keyed "raw_season:tmdbId:seasonNumber"
    private val rawSeasonCache = ConcurrentHashMap<String, List<TmdbEpisodeStill>>()
    internal val mappedEpisodesCache = ConcurrentHashMap<String, Map<Int, TmdbEpisodeStill>>() // cacheKey -> mapped episodes

    suspend fun resolveTmdbId(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null
    ): TmdbSearchResult? = withContext(Dispatchers.IO) {
        // A null format becomes an empty string before it reaches resolveId.
        resolveId(anilistId, title, year, format.orEmpty())
    }

    suspend fun getDetails(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null
    ): TmdbDetails? = withContext(Dispatchers.IO) {
        fetchDetails(anilistId, title, year, format.orEmpty())
    }

    /**
     * Each pattern is anchored at the end and runs once, in this order, so only trailing suffixes
     * are removed. For example, "Show Season 2 (2021)" loses the year at the first step and then "
     * Season 2" at the third, which gives "Show". "Title Final Season Part 2" keeps "Final
     * Season", because that check runs before "Part 2" is stripped.
     */
    internal fun cleanTitle(title: String): String {
        var t = title.replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "")
        t = t.replace(Regex("\\s*Final Season\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*[-–]?\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*:\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*Cour\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*[-–]\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        return t.trim()
    }

    suspend fun fetchShowSeasons(tmdbId: Int): List<TmdbSeasonInfo> = withContext(Dispatchers.IO) {
        // A cache hit returns without a request, and this includes an empty list cached after an
        // HTTP failure.
        showSeasonsCache[tmdbId]?.let { return@withContext it }
        val url = "https://media-proxy.example/api/tmdb/tv/$tmdbId"
        try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) { showSeasonsCache[tmdbId] = emptyList(); return@withContext emptyList() }
                // A null body throws here and falls through to the catch, so nothing is cached.
                val body = response.body!!.string()
                val json = JSONObject(body)
                // a missing "seasons" array is not cached
                val arr = json.optJSONArray("seasons") ?: return@withContext emptyList()
                val seasons = mutableListOf<TmdbSeasonInfo>()
                for (i in 0 until arr.length()) {
                    val s = arr.optJSONObject(i) ?: continue
                    val sn = s.optInt("season_number", -1)
                    val ec = s.optInt("episode_count", 0)
                    val sName = s.optString("name", "")
                    // The -1 default and the >= 1 check drop season 0 and any entry without a
                    // season number. Seasons that report no episodes are dropped too.
                    if (sn >= 1 && ec > 0) seasons += TmdbSeasonInfo(sn, ec, sName)
                }
                // TMDB's order is not relied on; callers get seasons in ascending order.
                seasons.sortBy { it.seasonNumber }
                showSeasonsCache[tmdbId] = seasons
                seasons
            }
        } catch (e: Exception) {
            // Network and parse errors are not cached, so the next call retries.
            emptyList()
        }
    }

    suspend fun fetchSingleSeasonEpisodesRaw(tmdbId: Int, seasonNumber: Int): List<TmdbEpisodeStill> = withContext(Dispatchers.IO) {
        val key = "raw_season:$tmdbId:$seasonNumber"
        rawSeasonCache[key]?.let { return@withContext it }
        val url = "https://media-proxy.example/api/tmdb/tv/$tmdbId/season/$seasonNumber"
        try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) { rawSeasonCache[key] = emptyList(); return@withContext emptyList() }
                val body = response.body!!.string()
                val json = JSONObject(body)
                val arr = json.optJSONArray("episodes") ?: return@withContext emptyList()
                val result = mutableListOf<TmdbEpisodeStill>()
                for (i in 0 until arr.length()) {
                    val ep = arr.optJSONObject(i) ?: continue
                    val epNum = ep.optInt("episode_number")
                    // optInt returns 0 when episode_number is missing, so such entries are skipped
                    // along with non-positive numbers.
                    if (epNum <= 0) continue
                    // Blank strings become null, so callers can test for presence without string
                    // checks.
                    val title = ep.optString("name").takeIf { it.isNotBlank() }
                    val stillPath = ep.optString("still_path").takeIf { it.isNotBlank() }
                    val stillUrl = stillPath?.let { "https://image.tmdb.org/t/p/w500$it" }
                    val overview = ep.optString("overview").takeIf { it.isNotBlank() }
                    result += TmdbEpisodeStill(epNum, title, stillUrl, overview)
                }
                rawSeasonCache[key] = result
                result
            }
        } catch (e: Exception) {
            // Exceptions are not cached, so the next call retries.
            emptyList()
        }
    }

    suspend fun getArtwork(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null,
    ): TmdbArtwork? = withContext(Dispatchers.IO) {
        // The key uses only the AniList id and the lowercased title. Year and format are not part
        // of it, so calls that differ only in those share one entry.
        val key = "$anilistId::${title.lowercase(Locale.US)}"
        // containsKey tells a cached miss (stored null) apart from a key never seen, so a known
        // miss returns null without resolving again.
        if (artworkCache.containsKey(key)) return@withContext artworkCache[key]
        val search = resolveTmdbId(anilistId, title, year, format) ?: run {
            artworkCache[key] = null
            return@withContext null
        }
        // Images are appended to the details call and limited to English and untagged languages,
        // which feeds the logo scoring below.
        val url = "https://media-proxy.example/api/tmdb/${search.type}/${search.id}?append_to_response=images&include_image_language=en,null"
        try {
            val request = Request.Builder().url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    artworkCache[key] = null
                    return@withContext null
                }
                val body = response.body!!.string()
                val json = JSONObject(body)
                var backdropPath = json.optString("backdrop_path").takeIf { it.isNotBlank() }
                val images = json.optJSONObject("images")
                val backdrops = images?.optJSONArray("backdrops")
                // The first backdrop in array order that is at least 1280 wide wins; it is not
                // necessarily the widest. If none qualifies, the top-level backdrop_path is kept.
                if (backdrops != null && backdrops.length() > 0) {
                    var minWidthBackdrop: String? = null
                    for (i in 0 until backdrops.length()) {
                        val b = backdrops.optJSONObject(i) ?: continue
                        val path = b.optString("file_path")
                        val width = b.optInt("width", 0)
                        if (path.isNotBlank() && width >= 1280) {
                            minWidthBackdrop = path
                            break
                        }
                    }
                    backdropPath = minWidthBackdrop ?: backdropPath
                }
                val backdropUrl = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" }
                var logoPath: String? = null
                val logos = images?.optJSONArray("logos")
                if (logos != null && logos.length() > 0) {
                    var bestScore = -1
                    for (i in 0 until logos.length()) {
                        val logo = logos.optJSONObject(i) ?: continue
                        val path = logo.optString("file_path")
                        // SVG logos are skipped, leaving only raster files.
                        if (path.isBlank() || path.endsWith(".svg", true)) continue
                        val lang = logo.optString("iso_639_1")
                        // English logos first, then language-neutral ones, then any other language
                        val score = (if (lang == "en") 10 else if (lang.isNotBlank() && lang != "null") 1 else 5) +
                                logo.optDouble("vote_average", 0.0).toInt()
                        // The vote is truncated before it is added. An English logo voted 5.3
                        // scores 15 and an untagged one voted 5.6 scores 10. Because the
                        // comparison is strict, the earlier logo keeps the spot on a tie.
                        if (score > bestScore) {
                            bestScore = score
                            logoPath = path
                        }
                    }
                }
                // Logos use the w500 size, while backdrops use w1280.
                val logoUrl = logoPath?.let { "https://image.tmdb.org/t/p/w500$it" }
                val artwork = TmdbArtwork(search.id, search.type, backdropUrl, logoUrl)
                // Only a successful parse stores an artwork object. Both HTTP failure and failed
                // id resolution store null.
                artworkCache[key] = artwork
                artwork
            }
        } catch (e: Exception) {
            // An exception returns null without caching, so the next call for the same key
            // retries.
            null
        }
    }

    // ===========================================================================
    // Thin wrappers
    // ===========================================================================

    suspend fun fetchSeasonEpisodes(
        anilistId: Int, title: String, season: Int
    ): Map<Int, TmdbEpisodeStill> = fetchEpisodesMapped(anilistId, title, season = season, format = "")

}
