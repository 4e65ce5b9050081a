package com.ixnonex.aniverse.data.tmdb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption

object TmdbRepository {
    private const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p"
    private const val TMDB_VERCEL_BASE = "https://media-proxy.example/api/tmdb"

    internal val client = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply {
            // These limits cap concurrent calls. Unified mode launches one request per season at
            // the same time, and most of them go to the single proxy host, so maxRequestsPerHost
            // is the binding limit.
            maxRequests = 64
            maxRequestsPerHost = 32
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Caches
    private val artworkCache = ConcurrentHashMap<String, TmdbArtwork>()
    private val detailsCache = ConcurrentHashMap<String, TmdbDetails>()
    private val idCache = ConcurrentHashMap<String, TmdbSearchResult?>()
    /**
     * Entries in these caches are never evicted, so they grow for as long as the process lives.
     */
    private val showSeasonsCache = ConcurrentHashMap<Int, List<TmdbSeasonInfo>>() // tmdbId -> seasonInfos
    private val rawSeasonCache = ConcurrentHashMap<String, List<TmdbEpisodeStill>>() // "tmdbId_seasonNum" -> raw episodes
    private val mappedEpisodesCache = ConcurrentHashMap<String, Map<Int, TmdbEpisodeStill>>() // cacheKey -> mapped episodes

    suspend fun resolveTmdbId(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null
    ): TmdbSearchResult = withContext(Dispatchers.IO) {
        resolveTmdbIdInternal(anilistId, title, year, format)
    }

    suspend fun getArtwork(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null
    ): TmdbArtwork = withContext(Dispatchers.IO) {
        getArtworkInternal(anilistId, title, year, format)
    }

    suspend fun getDetails(
        anilistId: Int,
        title: String,
        year: Int? = null,
        format: String? = null
    ): TmdbDetails = withContext(Dispatchers.IO) {
        getDetailsInternal(anilistId, title, year, format)
    }

    private fun cleanTitle(title: String): String {
        // Suffixes are stripped one pass each, in this order, and each pattern is anchored to the
        // end. A title like "X Season 2 (2020)" loses the year first, then the season, but each
        // suffix is removed at most once.
        var t = title.replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "")
        t = t.replace(Regex("\\s*Final Season\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        // The colon form must run before the bare "Part N" form. Otherwise a trailing ":" would be
        // left behind.
        t = t.replace(Regex("\\s*:\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*Cour\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        t = t.replace(Regex("\\s*[-–]\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        return t.trim()
    }

    private suspend fun fetchShowSeasons(tmdbId: Int): List<TmdbSeasonInfo> = withContext(Dispatchers.IO) {
            showSeasonsCache[tmdbId]?.let {
                return@withContext it
            }

            try {
                val url = "$TMDB_VERCEL_BASE/tv/$tmdbId"
                val (_, body) = httpGET(url)
                // A null body returns early without caching, so the next call tries the request
                // again. Any exception also returns an empty list and is not cached.
                val json = if (body != null) JSONObject(body) else return@withContext emptyList()

                val seasons = json.optJSONArray("seasons")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val obj = arr.getJSONObject(i)
                        val sNum = obj.optInt("season_number", -1)
                        // A missing season_number gives -1 and the entry is dropped. Season 0 is
                        // kept, and after sorting it comes first, so in unified mode it takes the
                        // lowest episode numbers.
                        if (sNum < 0) return@mapNotNull null  // skip entries without a season number
                        TmdbSeasonInfo(
                            seasonNumber = sNum,
                            episodeCount = obj.optInt("episode_count", 0)
                        )
                    }.toMutableList().apply { sortBy { it.seasonNumber } }
                } ?: emptyList()

                // An empty season list is cached like any other result, so a show with no seasons
                // array is never fetched again.
                showSeasonsCache[tmdbId] = seasons
                seasons
            } catch (_: Exception) {
                emptyList()
            }
        }

    /** Fetch raw season episodes (cached). */
    private suspend fun fetchSingleSeasonEpisodesRaw(tmdbId: Int, seasonNumber: Int): List<TmdbEpisodeStill> = withContext(Dispatchers.IO) {
            val cacheKey = "${tmdbId}_$seasonNumber"
            rawSeasonCache[cacheKey]?.let {
                return@withContext it
            }

            try {
                val url = "$TMDB_VERCEL_BASE/tv/$tmdbId/season/$seasonNumber"
                val (_, body) = httpGET(url)
                val json = if (body != null) JSONObject(body) else return@withContext emptyList()

                val episodes = json.optJSONArray("episodes")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val obj = arr.getJSONObject(i)
                        // Episodes with a blank or missing still_path are left out entirely, so
                        // the list can be shorter than the season's episode_count.
                        obj.optString("still_path", "").takeIf { it.isNotBlank() }?.let { path ->
                            TmdbEpisodeStill(
                                seasonNumber = seasonNumber,
                                episodeNumber = obj.optInt("episode_number", i + 1),
                                stillUrl = "$TMDB_IMAGE_BASE/w780$path",
                                name = obj.optString("name", "")
                            )
                        }
                    }
                } ?: emptyList()

                // Only a successful parse is cached here. Failed fetches stay uncached and are
                // retried later.
                rawSeasonCache[cacheKey] = episodes
                episodes
            } catch (_: Exception) {
                emptyList()
            }
        }

    /**
     * THE SINGLE ENTRY POINT for mapped episodes.
     *
     * - If [season] is specified (season-specific AniList entry like "Season 2"):
     *   fetches ONLY that one TMDB season and maps it by its episode numbers.
     * - If no season is specified (unsplit show):
     *   resolves the TMDB ID and fetches all of its seasons in parallel,
     *   offset-mapped to AniList 1-based numbering.
     */
    suspend fun fetchEpisodesMapped(
        anilistId: Int,
        title: String,
        romajiTitle: String? = null,
        season: Int? = null,
        totalEpisodes: Int? = null,
        format: String? = null
    ): Map<Int, TmdbEpisodeStill> = withContext(Dispatchers.IO) {
            // Membership cache check: normalize to "all mode" so we never re-fetch
            val memKey = "${anilistId}_all"
            // The cache key ignores season, so once any mode stores a map for this anilistId,
            // later calls with a different season or none at all get that same map back.
            mappedEpisodesCache[memKey]?.let {
                return@withContext it
            }

            // Determine which season(s) we need to fetch TMDB data for
            val resolved: TmdbSearchResult?

            if (season != null) {
                // SPECIFIC SEASON MODE (season-specific AniList entry)
                // AniList "Season 2" = TMDB Season 2. Only fetch that season.
                resolved = resolveTmdbIdInternal(anilistId, title, null, format)
                if (resolved == null) return@withContext emptyMap()

                val episodes = fetchSingleSeasonEpisodesRaw(resolved.id, season)
                // Here the map is keyed by TMDB's episode_number, unlike unified mode. If two
                // entries share a number, associate keeps the later one.
                val map = episodes.associate { it.episodeNumber to it }
                mappedEpisodesCache[memKey] = map
                return@withContext map
            }

            // UNIFIED MODE (unsplit or directory entry — AniList is all-season)
            // Fetch ALL TMDB seasons in parallel and offset-map to AniList 1-based.
            resolved = resolveTmdbIdInternal(anilistId, title, null, format)

            if (resolved == null) return@withContext emptyMap()

            val showSeasons = fetchShowSeasons(resolved.id)
            val allTmdbEpisodes = if (showSeasons.isEmpty()) {
                // No season list available: fall back to season 1
                val seasonsToFetch = listOf(1)
                coroutineScope {
                    seasonsToFetch.map { sNum ->
                        async(Dispatchers.IO) {
                            // Each season's failure is caught on its own, so one bad season yields
                            // an empty list instead of cancelling its siblings in coroutineScope.
                            // An empty season still takes part in offset mapping and adds zero.
                            try {
                                sNum to fetchSingleSeasonEpisodesRaw(resolved.id, sNum)
                            } catch (_: Exception) {
                                sNum to emptyList<TmdbEpisodeStill>()
                            }
                        }
                    }.awaitAll().toMap()
                }
            } else {
                coroutineScope {
                    showSeasons.map { sInfo ->
                        async(Dispatchers.IO) {
                            try {
                                sInfo.seasonNumber to fetchSingleSeasonEpisodesRaw(resolved.id, sInfo.seasonNumber)
                            } catch (_: Exception) {
                                sInfo.seasonNumber to emptyList<TmdbEpisodeStill>()
                            }
                        }
                    }.awaitAll().toMap()
                }
            }

            // OFFSET MAPPING: Sequential accumulate TMDB seasons to AniList 1-based
            val mappingOffset = run {
                var offset = 0
                mutableMapOf<Int, Int>().let { ofs ->
                    for (sNum in allTmdbEpisodes.keys.sorted()) {
                        ofs[sNum] = offset
                        // The offset counts only episodes that have a still, because episodes
                        // without one were dropped when fetching. A season with gaps therefore
                        // shifts every later season's numbering down.
                        offset += allTmdbEpisodes[sNum]?.size ?: 0
                    }
                    ofs
                }
            }

            val mappedSeasons = mutableMapOf<Int, Map<Int, TmdbEpisodeStill>>()
            allTmdbEpisodes.forEach { (sNum, episodes) ->
                val anilistMap = mutableMapOf<Int, TmdbEpisodeStill>()
                val startOffset = mappingOffset[sNum] ?: 0
                episodes.forEachIndexed { idx, ep ->
                    val mappedEpNum = startOffset + idx + 1
                    anilistMap[mappedEpNum] = ep
                }
                mappedSeasons[sNum] = anilistMap
            }

            // Assemble the grand synthetic map spanning all offset TMDb seasons
            val episodesMapped = mutableMapOf<Int, TmdbEpisodeStill>()
            // The offset ranges never overlap, so putAll only adds keys and no season overwrites
            // another.
            mappedSeasons.values.forEach { seasonMap ->
                episodesMapped.putAll(seasonMap)
            }

        mappedEpisodesCache[memKey] = episodesMapped
        episodesMapped
    }

    // ===========================================================================
    // Thin wrappers
    // ===========================================================================

    suspend fun fetchSeasonEpisodes(
        anilistId: Int, title: String, season: Int
    ): Map<Int, TmdbEpisodeStill> = fetchEpisodesMapped(anilistId, title, season = season)

}
