/*
 * Maps AniList IDs to TMDB, TVDB, MAL and IMDb identifiers and translates AniList episode numbers
 * into TMDB season and episode numbers, using a JSON mapping file. On init a background coroutine
 * loads the data in up to three tiers: a disk cache, then a bundled asset, and then it always
 * tries a remote download that replaces the cache and the live indexes if it validates. Every
 * successful load goes through swapIndexes, which fills the AniList index and a derived TMDB
 * reverse index. resolve and resolveAniListEpisode read those indexes, loading on demand if
 * needed, and memoize their answers in two caches that are cleared only when a remote update is
 * adopted.
 */
package com.ixnonex.aniverse.data.mapping

import android.content.Context
import android.util.JsonReader
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Singleton holding process-wide state; all indexes and caches are concurrent maps because loading
 * runs on the IO dispatcher while lookups may run elsewhere.
 */
object AniBridgeResolver {

    private const val TAG = "ZENKAI_MAPPING"
    /**
     * Tried in this order by fetchRemoteUpdate; the second is used only when the first throws,
     * returns a non-success status, or yields a file that fails validation or cannot be moved into
     * place.
     */
    const val ANIBRIDGE_REMOTE_URL = "https://github.com/example-owner/anibridge-mappings/releases/download/v3/mappings.min.json"
    const val ANIBRIDGE_BACKUP_URL = "https://raw.githubusercontent.com/example-owner/anibridge-mappings/main/data/out/mappings.min.json"
    /**
     * Stored under filesDir/anibridge; this directory also holds the temporary download files, so
     * the rename into place stays within one directory.
     */
    private const val CACHE_FILE_NAME = "mappings.min.json"
    private const val ASSET_PATH = "anibridge/mappings.min.json"

    /**
     * Null until init runs; ensureLoaded returns without loading while it is null, so lookups made
     * before init find no entries.
     */
    private var appContext: Context? = null
    private var isLoaded = false
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Never reset to false, so init launches the load pipeline at most once per process even if it
     * is called repeatedly.
     */
    private val isInitializing = AtomicBoolean(false)
    /**
     * Copied into every result built afterwards, so cached results keep the source that was active
     * when they were created.
     */
    private var currentSource = "bundled"

    // In-memory indexes
    private val anilistIndex = ConcurrentHashMap<Int, AniBridgeEntry>()
    private val tmdbToAnilistIndex = ConcurrentHashMap<String, Int>() // key: "id:season", "id:movie" or "id" -> anilistId
    
    // Resolved series by AniList ID
    private val resolvedSeriesCache = ConcurrentHashMap<Int, AniBridgeResult>()
    /**
     * Keyed by "anilistId:episodeNumber", so each AniList episode is resolved once until a remote
     * update clears the cache.
     */
    private val resolvedEpisodeCache = ConcurrentHashMap<String, ResolvedEpisodeMapping>()

    fun init(context: Context) {
        // The application context is kept rather than the caller's, so an Activity is not retained
        // by this singleton.
        appContext = context.applicationContext
        if (isInitializing.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch {
                // Non-null here because it was assigned on the line above; the pipeline runs off
                // the main thread and init returns immediately.
                loadPipeline(appContext!!)
            }
        }
    }

    /**
     * Download latest fork alias extraction, cache on disk, and override active map.
     */
    fun syncLatestMappings(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // Same directory and file name that loadPipeline uses, so a manual sync and the
            // startup pipeline overwrite the same cache.
            val dir = File(context.filesDir, "anibridge")
            if (!dir.exists()) dir.mkdirs()
            val cacheFile = File(dir, CACHE_FILE_NAME)
            fetchRemoteUpdate(cacheFile)
        }
    }

    /**
     * Resolve AniList ID from TMDB ID and season.
     */
    fun findAnilistIdForTmdb(tmdbId: Int, season: Int = 1): Int? {
        // First check exact season match
        val exactKey = "$tmdbId:$season"
        // Lookup order is exact season, then season 1, then movie; for example tmdbId 500 with
        // season 3 tries "500:3", then "500:1", then "500:movie" and returns null if none exist.
        val match = tmdbToAnilistIndex[exactKey]
        if (match != null) return match
        
        // Fallback to first season
        val fallbackKey = "$tmdbId:1"
        val fallback = tmdbToAnilistIndex[fallbackKey]
        if (fallback != null) return fallback

        // Also check movie mapping
        val movieKey = "$tmdbId:movie"
        return tmdbToAnilistIndex[movieKey]
    }

    private suspend fun ensureLoaded() = withContext(Dispatchers.IO) {
        // Reloads only when nothing has been loaded yet, so on-demand loading can repeat the full
        // pipeline, including the network step, when the background load has not finished or found
        // nothing.
        if (isLoaded && anilistIndex.isNotEmpty()) return@withContext
        val context = appContext ?: return@withContext
        loadPipeline(context)
    }

    /**
     * Reads only the first alternative before any "|" and the first part before any ","; "3-12|x"
     * gives (3, 12), "5-" gives (5, Int.MAX_VALUE) as an open end, "7" gives (7, 7), and
     * unreadable text gives (1, 1).
     */
    private fun parseRange(rangeStr: String): Pair<Int, Int> {
        val cleanRange = rangeStr.split("|")[0].split(",")[0].trim()
        if (cleanRange.contains("-")) {
            // A leading minus also takes this branch: "-3" splits into "" and "3", so the start
            // defaults to 1 and the result is (1, 3).
            val bounds = cleanRange.split("-")
            val start = bounds.getOrNull(0)?.toIntOrNull() ?: 1
            val end = if (bounds.size > 1 && bounds[1].isNotBlank()) {
                bounds[1].toIntOrNull() ?: Int.MAX_VALUE
            } else {
                Int.MAX_VALUE
            }
            return Pair(start, end)
        } else {
            val value = cleanRange.toIntOrNull() ?: 1
            return Pair(value, value)
        }
    }

    /**
     * Expects a top-level object whose keys are "anilist:<id>"; each value is an object mapping
     * source names to objects of range pairs. Keys without that prefix or with a non-numeric id
     * are skipped whole, and a repeated AniList key replaces the earlier entry.
     */
    private fun parseStream(inputStream: InputStream): Map<Int, AniBridgeEntry> {
        // LinkedHashMap keeps file order, which swapIndexes iterates, so for a TMDB key claimed by
        // several entries the one later in the file wins.
        val tempMap = LinkedHashMap<Int, AniBridgeEntry>(20000)
        
        JsonReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val anilistStr = reader.nextName()
                if (!anilistStr.startsWith("anilist:")) {
                    reader.skipValue()
                    continue
                }
                val anilistId = anilistStr.removePrefix("anilist:").toIntOrNull() ?: run {
                    reader.skipValue()
                    continue
                }

                val shows = mutableListOf<AniBridgeShowTarget>()
                var movieId: Int? = null
                var tvdbId: Int? = null
                var malId: Int? = null
                var imdbId: String? = null

                reader.beginObject()
                while (reader.hasNext()) {
                    val sourceName = reader.nextName()
                    
                    // Parse range string inside targets
                    val sourceRanges = mutableListOf<AniBridgeTargetRange>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val targetStr = reader.nextName()
                        val rangeStr = reader.nextString()

                        // The key is the AniList-side range and the value is the target-side
                        // range; for example "13-24": "1-12" becomes source 13..24 and target
                        // 1..12.
                        val sourceBounds = parseRange(targetStr)
                        val targetBounds = parseRange(rangeStr)

                        sourceRanges.add(
                            AniBridgeTargetRange(
                                sourceStart = sourceBounds.first,
                                sourceEnd = sourceBounds.second,
                                targetStart = targetBounds.first,
                                targetEnd = targetBounds.second
                            )
                        )
                    }
                    reader.endObject()

                    if (sourceName.startsWith("tmdb_show:")) {
                        val parts = sourceName.split(":")
                        val tmdbId = parts.getOrNull(1)?.toIntOrNull()
                        // Season text such as "s2" becomes 2; a missing or unreadable season
                        // defaults to 1, so "tmdb_show:500" maps to season 1.
                        val seasonRaw = parts.getOrNull(2)?.removePrefix("s")?.toIntOrNull() ?: 1
                        if (tmdbId != null) {
                            shows.add(AniBridgeShowTarget(tmdbId, seasonRaw, sourceRanges))
                        }
                    } else if (sourceName.startsWith("tmdb_movie:")) {
                        // If several movie, TVDB, MAL or IMDb sources appear in one entry, the
                        // last one read wins, while every show target is kept.
                        movieId = sourceName.removePrefix("tmdb_movie:").toIntOrNull()
                    } else if (sourceName.startsWith("tvdb_show:")) {
                        val tvdbStr = sourceName.split(":").getOrNull(1)
                        tvdbId = tvdbStr?.toIntOrNull()
                    } else if (sourceName.startsWith("mal:")) {
                        malId = sourceName.removePrefix("mal:").toIntOrNull()
                    } else if (sourceName.startsWith("imdb_movie:") || sourceName.startsWith("imdb_show:")) {
                        val imdbStr = sourceName.split(":").getOrNull(1)
                        imdbId = imdbStr
                    }
                }
                reader.endObject()

                val newEntry = AniBridgeEntry(
                    anilistId = anilistId,
                    tmdbShowTargets = shows,
                    tmdbMovieId = movieId,
                    tvdbId = tvdbId,
                    malId = malId,
                    imdbId = imdbId
                )
                tempMap[anilistId] = newEntry
            }
            reader.endObject()
        }
        return tempMap
    }

    private suspend fun loadPipeline(context: Context) = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "anibridge")
        if (!dir.exists()) dir.mkdirs()
        val cacheFile = File(dir, CACHE_FILE_NAME)

        var loaded = false

        // Tier 1: Try loading from App Storage Cache
        if (cacheFile.exists() && cacheFile.length() > 500000) {
            try {
                FileInputStream(cacheFile).use { stream ->
                    val map = parseStream(stream)
                    if (map.isNotEmpty()) {
                        swapIndexes(map)
                        currentSource = "anibridge_cache"
                        isLoaded = true
                        loaded = true
                        Log.d(TAG, "[ANIBRIDGE] Source: cache (Entries: ${map.size})")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "[ANIBRIDGE] Failed to read disk cache, falling back to bundled asset: ${e.message}")
            }
        }

        // Tier 2: Try loading from app bundled assets
        if (!loaded) {
            try {
                context.assets.open(ASSET_PATH).use { stream ->
                    val map = parseStream(stream)
                    if (map.isNotEmpty()) {
                        swapIndexes(map)
                        currentSource = "anibridge_bundled"
                        isLoaded = true
                        Log.d(TAG, "[ANIBRIDGE] Source: bundled asset (Entries: ${map.size})")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[ANIBRIDGE] Failed to load bundled asset: ${e.message}")
            }
        }

        // Tier 3: Fetch latest remote mappings
        fetchRemoteUpdate(cacheFile)
    }

    private suspend fun fetchRemoteUpdate(cacheFile: File) = withContext(Dispatchers.IO) {
        val urls = listOf(ANIBRIDGE_REMOTE_URL, ANIBRIDGE_BACKUP_URL)
        for (url in urls) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) ZENKAI/v3")
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val inputStream = response.body!!.byteStream()
                        // Created in the cache directory so the later renameTo stays within one
                        // directory.
                        val tempFile = File.createTempFile("mappings", ".tmp", cacheFile.parentFile)
                        // Each download has its own temp file, so a failed copy deletes it here
                        // rather than leaving it behind.
                        try {
                            tempFile.outputStream().use { out -> inputStream.copyTo(out) }
                        } catch (e: Exception) {
                            tempFile.delete()
                            throw e
                        }
                        
                        // Validate download by trying to parse it
                        if (tempFile.exists() && tempFile.length() > 500000) {
                            try {
                                val downloadedMap = FileInputStream(tempFile).use { parseStream(it) }
                                if (downloadedMap.size > 1000) {
                                    // Replace the cache file with the download
                                    if (tempFile.renameTo(cacheFile) || (cacheFile.delete() && tempFile.renameTo(cacheFile))) {
                                        // Hot-swap map
                                        swapIndexes(downloadedMap)
                                        // The memoized results were built from the previous data
                                        // and carry the old source, so both caches are dropped
                                        // with the swap.
                                        resolvedSeriesCache.clear()
                                        resolvedEpisodeCache.clear()
                                        currentSource = "anibridge_remote"
                                        isLoaded = true
                                        Log.d(TAG, "[ANIBRIDGE] Source: remote fork update (Entries: ${downloadedMap.size})")
                                        if (tempFile.exists()) tempFile.delete()
                                        return@withContext
                                    }
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "[ANIBRIDGE] Downloaded JSON invalid, preserving cache: ${e.message}")
                            }
                        }
                        if (tempFile.exists()) tempFile.delete()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "[ANIBRIDGE] Remote fetch failed for $url: ${e.message}")
            }
        }
    }

    /**
     * Non-positive ids return null without loading; a miss is not cached, so unknown ids hit the
     * index on every call.
     */
    suspend fun resolve(anilistId: Int): AniBridgeResult? = withContext(Dispatchers.IO) {
        if (anilistId <= 0) return@withContext null
        
        // Return from cache if present
        if (resolvedSeriesCache.containsKey(anilistId)) {
            return@withContext resolvedSeriesCache[anilistId]
        }

        // Ensure loaded
        ensureLoaded()

        val entry = anilistIndex[anilistId]
        if (entry != null) {
            val isMovie = entry.tmdbMovieId != null
            // A movie id takes precedence over shows; an entry with movie 123 and show 456 season
            // 2 gives tmdbId 123, type "movie", and still defaultSeason 2, taken from the first
            // show target.
            val tmdbId = entry.tmdbMovieId ?: entry.tmdbShowTargets.firstOrNull()?.id
            val tmdbType = when {
                isMovie -> "movie"
                tmdbId != null -> "tv"
                else -> null
            }
            // Entries without show targets report season 1.
            val season = entry.tmdbShowTargets.firstOrNull()?.season ?: 1

            val result = AniBridgeResult(
                anilistId = anilistId,
                tmdbId = tmdbId,
                tmdbType = tmdbType,
                tvdbId = entry.tvdbId,
                malId = entry.malId,
                imdbId = entry.imdbId,
                defaultSeason = season,
                source = currentSource,
                tmdbShowTargets = entry.tmdbShowTargets
            )
            resolvedSeriesCache[anilistId] = result
            logSeries(result)
            return@withContext result
        }

        null
    }

    /**
     * Always returns a mapping, never null; the cases are tried in order: movie, a matching range,
     * the first show one-to-one, then a raw fallback.
     */
    suspend fun resolveAniListEpisode(anilistId: Int, episodeNumber: Int): ResolvedEpisodeMapping = withContext(Dispatchers.IO) {
        val key = "$anilistId:$episodeNumber"
        if (resolvedEpisodeCache.containsKey(key)) {
            return@withContext resolvedEpisodeCache[key]!!
        }

        ensureLoaded()

        val entry = anilistIndex[anilistId]
        if (entry != null) {
            // Case 1: Movie
            if (entry.tmdbMovieId != null) {
                val res = ResolvedEpisodeMapping(
                    anilistId = anilistId,
                    anilistEpisode = episodeNumber,
                    tmdbId = entry.tmdbMovieId,
                    tmdbType = "movie",
                    tmdbSeason = 1,
                    tmdbEpisode = 1,
                    mappingSource = currentSource
                )
                resolvedEpisodeCache[key] = res
                logEpisode(res)
                return@withContext res
            }

            // Case 2: TV shows / ranges
            for (show in entry.tmdbShowTargets) {
                for (range in show.ranges) {
                    // Shows and ranges are scanned in file order and the first range containing
                    // the episode wins; only targetStart is used, so source 13..24 with target
                    // 1..12 maps episode 15 to 1 + (15 - 13) = 3.
                    if (episodeNumber in range.sourceStart..range.sourceEnd) {
                        val offset = episodeNumber - range.sourceStart
                        val targetEp = range.targetStart + offset
                        val res = ResolvedEpisodeMapping(
                            anilistId = anilistId,
                            anilistEpisode = episodeNumber,
                            tmdbId = show.id,
                            tmdbType = "tv",
                            tmdbSeason = show.season,
                            tmdbEpisode = targetEp,
                            mappingSource = currentSource
                        )
                        resolvedEpisodeCache[key] = res
                        logEpisode(res)
                        return@withContext res
                    }
                }
            }

            // Case 3: Standard 1:1 Fallback
            val firstShow = entry.tmdbShowTargets.firstOrNull()
            if (firstShow != null) {
                val res = ResolvedEpisodeMapping(
                    anilistId = anilistId,
                    anilistEpisode = episodeNumber,
                    tmdbId = firstShow.id,
                    tmdbType = "tv",
                    tmdbSeason = firstShow.season,
                    tmdbEpisode = episodeNumber,
                    mappingSource = currentSource
                )
                resolvedEpisodeCache[key] = res
                logEpisode(res)
                return@withContext res
            }
        }

        // Case 4: Safe Fallback to raw AniList ID and Episode
        val fallbackRes = ResolvedEpisodeMapping(
            anilistId = anilistId,
            anilistEpisode = episodeNumber,
            tmdbId = anilistId, // No known mapping; reuse the AniList ID
            tmdbType = "tv",
            tmdbSeason = 1,
            tmdbEpisode = episodeNumber,
            mappingSource = "fallback"
        )
        resolvedEpisodeCache[key] = fallbackRes
        logEpisode(fallbackRes)
        fallbackRes
    }

    /**
     * Builds the TMDB index from an adopted map and replaces both indexes without an empty
     * window. A later AniList entry that has the same key overwrites an earlier one; the bare id
     * key is written only for season 1 and for movies, so it points at the primary entry.
     */
    private fun swapIndexes(map: Map<Int, AniBridgeEntry>) {
        val tmdbIndex = HashMap<String, Int>()
        for ((anilistId, entry) in map) {
            for (show in entry.tmdbShowTargets) {
                tmdbIndex["${show.id}:${show.season}"] = anilistId
                // A movie also writes the bare id below, so a TV show and a movie with the same
                // numeric id compete for that key, and the one iterated last keeps it.
                if (show.season == 1) tmdbIndex["${show.id}"] = anilistId
            }
            val movieId = entry.tmdbMovieId
            if (movieId != null) {
                tmdbIndex["$movieId:movie"] = anilistId
                tmdbIndex["$movieId"] = anilistId
            }
        }
        // Inserting before removing means readers never see an empty index, though between these
        // calls one index can hold old entries alongside new ones, and the two indexes are not
        // updated together atomically.
        anilistIndex.putAll(map)
        anilistIndex.keys.retainAll(map.keys)
        tmdbToAnilistIndex.putAll(tmdbIndex)
        tmdbToAnilistIndex.keys.retainAll(tmdbIndex.keys)
    }

    private fun logSeries(res: AniBridgeResult) {
    }

    private fun logEpisode(res: ResolvedEpisodeMapping) {
    }
}
