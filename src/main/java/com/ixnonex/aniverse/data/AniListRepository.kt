/*
 * Fetches anime data from AniList's GraphQL API and, as a fallback, from a TMDB proxy, turning the
 * JSON into Anime, MediaRelation and Airing objects. list, detail, fetchMalId and airing send
 * their queries through post, which runs on the IO dispatcher and turns HTTP failures and GraphQL
 * error arrays into exceptions; parseMedia then maps each media object. detail falls back to
 * detailFromTmdb when the AniList path throws. listFromTmdb searches or discovers titles on the
 * proxy and resolves each TMDB id to an AniList id concurrently through resolveAnilistIdFromTmdb,
 * whose results are kept in anibridgeCache across calls. Every request made here goes through the
 * one OkHttpClient held by the repository.
 */
package com.ixnonex.aniverse.data

import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no state besides the shared HTTP client and the TMDB-to-AniList id cache, so one instance
 * can serve concurrent callers; the cache is a ConcurrentHashMap because listFromTmdb resolves ids
 * from parallel coroutines.
 */
class AniListRepository {
    /**
     * Shared by every request in this class so connections can be pooled; a call fails with an
     * exception after 15 s without a connection or 20 s without data, and callers either propagate
     * that or turn it into null or an empty list.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Sends a GraphQL query with its variables as a JSON body and returns the whole response
     * object, so callers must walk data→… themselves; the blocking execute() is only acceptable
     * because withContext moves it onto Dispatchers.IO.
     */
    private suspend fun post(query: String, variables: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("query", query)
            .put("variables", variables)
            .toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(API_URL)
            .post(body)
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .addHeader("Origin", "https://anilist.co")
            .addHeader("Referer", "https://anilist.co/")
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            // The body is read before the status check, and a non-2xx reply is reported only by
            // its status code, so the AniList error text of such a reply is not surfaced.
            if (!response.isSuccessful) throw IllegalStateException("AniList request failed (${response.code}).")
            val json = JSONObject(text)
            // GraphQL can report errors in an HTTP 200 reply, so the errors array is checked
            // separately from the status code.
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                // Only the first error's message is used; a missing or blank message becomes a
                // generic text, so the thrown exception always has a readable message.
                val detail = errors.optJSONObject(0)?.optString("message").orEmpty().ifBlank { "AniList returned an error." }
                throw IllegalStateException(detail)
            }
            json
        }
    }

    /**
     * Reads a string field, treating a missing key, JSON null, blank text or the literal text
     * "null" in any case as absent; for example "  Naruto " gives "Naruto" and " NULL " gives
     * null. The receiver may itself be null, which lets callers chain optJSONObject results
     * without checks.
     */
    private fun JSONObject?.optCleanString(key: String): String? {
        if (this == null || isNull(key)) return null
        val value = optString(key).trim()
        return value.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Maps one AniList media object to Anime; nullable numbers are checked with isNull first
     * because optInt would turn a missing value into 0, and absent arrays become empty lists
     * rather than null.
     */
    private fun parseMedia(o: JSONObject): Anime {
        val title = o.optJSONObject("title")
        val english = title.optCleanString("english")
        val romaji = title.optCleanString("romaji")
        val userPreferred = title.optCleanString("userPreferred")
        val nativeTitle = title.optCleanString("native")
        // Picks the first usable title in the order english, romaji, userPreferred, native, so
        // display is never null or blank; a media with only a native title shows that.
        val display = english ?: romaji ?: userPreferred ?: nativeTitle ?: "Unknown Anime"
        val cover = o.optJSONObject("coverImage")
        val nextAiring = o.optJSONObject("nextAiringEpisode")
        // relations is only requested by detail, so for list and airing results the edges array is
        // absent and relations ends up as an empty list.
        return Anime(
            id = o.optInt("id"),
            idMal = if (o.isNull("idMal")) null else o.optInt("idMal"),
            title = display,
            romajiTitle = romaji ?: userPreferred,
            cover = cover.optCleanString("extraLarge") ?: cover.optCleanString("large").orEmpty(),
            banner = o.optCleanString("bannerImage"),
            episodes = if (o.isNull("episodes")) null else o.optInt("episodes"),
            status = o.optCleanString("status") ?: "UNKNOWN",
            score = if (o.isNull("averageScore")) null else o.optInt("averageScore"),
            description = o.optCleanString("description").orEmpty(),
            nextEpisode = nextAiring?.optInt("episode"),
            nextAt = nextAiring?.optLong("airingAt"),
            genres = o.optJSONArray("genres")?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).trim().takeIf { value -> value.isNotBlank() && !value.equals("null", true) } } } ?: emptyList(),
            seasonYear = if (o.isNull("seasonYear")) null else o.optInt("seasonYear"),
            format = o.optCleanString("format"),
            duration = if (o.isNull("duration")) null else o.optInt("duration"),
            studios = o.optJSONObject("studios")?.optJSONArray("nodes")?.let { nodes ->
                (0 until nodes.length()).mapNotNull { idx ->
                    nodes.optJSONObject(idx).optCleanString("name")
                }
            } ?: emptyList(),
            // Trailer: YouTube ID — null kalau tidak ada atau bukan YouTube
            trailerId = o.optJSONObject("trailer")?.let { tr ->
                if (tr.optString("site") == "youtube") tr.optCleanString("id") else null
            },
            relations = o.optJSONObject("relations")?.optJSONArray("edges")?.let { edges ->
                (0 until edges.length()).mapNotNull { idx ->
                    val edge = edges.optJSONObject(idx) ?: return@mapNotNull null
                    // An edge without a relation type is filed as SIDE_STORY and one without a
                    // node type as ANIME, so every kept relation has both fields set.
                    val rel = edge.optCleanString("relationType") ?: "SIDE_STORY"
                    val node = edge.optJSONObject("node") ?: return@mapNotNull null
                    val relId = node.optInt("id")
                    val relType = node.optCleanString("type") ?: "ANIME"
                    val t = node.optJSONObject("title")
                    val eng = t.optCleanString("english")
                    val rom = t.optCleanString("romaji")
                    val usr = t.optCleanString("userPreferred")
                    val nat = t.optCleanString("native")
                    val relDisplay = eng ?: rom ?: usr ?: nat ?: "Unknown Anime"
                    val relRomaji = rom ?: usr
                    val cv = node.optJSONObject("coverImage")
                    // The cover prefers the extraLarge image, then large, and becomes an empty
                    // string rather than null when neither is present, matching the main media
                    // cover.
                    val relCover = cv.optCleanString("extraLarge") ?: cv.optCleanString("large").orEmpty()
                    val relFormat = node.optCleanString("format")
                    val relEpisodes = if (node.isNull("episodes")) null else node.optInt("episodes")
                    val relStatus = node.optCleanString("status")
                    val relScore = if (node.isNull("averageScore")) null else node.optInt("averageScore")
                    // The display title always falls back to a non-blank text, so in practice only
                    // edges whose node id is missing or non-positive are dropped here.
                    if (relId <= 0 || relDisplay.isBlank()) return@mapNotNull null
                    MediaRelation(
                        id = relId,
                        type = relType,
                        relationType = rel,
                        title = relDisplay,
                        romajiTitle = relRomaji,
                        cover = relCover,
                        format = relFormat,
                        episodes = relEpisodes,
                        status = relStatus,
                        score = relScore,
                    )
                }
            } ?: emptyList(),
        )
    }

    /**
     * Returns one page of non-adult anime from AniList; filters left blank, null, "All" (or "ALL"
     * for format) or a non-positive year are left out of the variables so the query does not
     * filter on them. Network, HTTP and GraphQL errors propagate from post.
     */
    suspend fun list(
        sort: String = "TRENDING_DESC",
        page: Int = 1,
        perPage: Int = 24,
        search: String = "",
        genre: String? = null,
        status: String? = null,
        seasonYear: Int? = null,
        format: String? = null,
    ): List<Anime> {
        // sort is spliced into the query text rather than sent as a variable, so it must already
        // be a valid AniList sort name such as TRENDING_DESC; the other arguments are GraphQL
        // variables.
        val query = """
            query(${'$'}page:Int!, ${'$'}perPage:Int!, ${'$'}search:String, ${'$'}genre:String, ${'$'}status:MediaStatus, ${'$'}seasonYear:Int, ${'$'}format:MediaFormat) {
              Page(page:${'$'}page, perPage:${'$'}perPage) {
                media(type:ANIME, sort:${sort}, search:${'$'}search, genre:${'$'}genre, status:${'$'}status, seasonYear:${'$'}seasonYear, format:${'$'}format, isAdult:false) {
                  id
                  idMal
                  title { romaji english userPreferred native }
                  coverImage { extraLarge large }
                  bannerImage
                  episodes
                  status
                  averageScore
                  description
                  genres
                  seasonYear
                  format
                  duration
                  trailer { id site }
                  studios(isMain:true) { nodes { name } }
                  nextAiringEpisode { episode airingAt }
                }
              }
            }
        """.trimIndent()

        val vars = JSONObject()
        vars.put("page", page)
        vars.put("perPage", perPage)
        // The search text is trimmed before sending; a search made only of spaces is not sent at
        // all.
        if (search.isNotBlank()) vars.put("search", search.trim())
        if (!genre.isNullOrBlank() && genre != "All") vars.put("genre", genre)
        // Status labels are normalised to AniList enum form, for example "Not yet released"
        // becomes NOT_YET_RELEASED; Locale.US keeps uppercasing independent of the device
        // language.
        if (!status.isNullOrBlank() && status != "All") vars.put("status", status.uppercase(Locale.US).replace(" ", "_"))
        if (seasonYear != null && seasonYear > 0) vars.put("seasonYear", seasonYear)
        // The format sentinel here is "ALL" in capitals, unlike the "All" used for genre and
        // status, and the comparison is case-sensitive.
        if (!format.isNullOrBlank() && format != "ALL") vars.put("format", format.uppercase(Locale.US))

        // A reply without data.Page.media yields an empty list instead of an error.
        val media = post(query, vars).optJSONObject("data")?.optJSONObject("Page")?.optJSONArray("media") ?: return emptyList()
        // Each media is parsed on its own inside runCatching, so one malformed entry is skipped
        // while the rest of the page is still returned.
        return (0 until media.length()).mapNotNull { i -> media.optJSONObject(i)?.let { runCatching { parseMedia(it) }.getOrNull() } }
    }

    /**
     * Loads a single anime with its relations from AniList; if anything in that path throws,
     * including a missing Media object, detailFromTmdb is tried with the same id and the original
     * exception is rethrown only when that fallback also returns null.
     */
    suspend fun detail(id: Int): Anime {
        try {
            val query = """
                query(${'$'}id:Int!) {
                  Media(id:${'$'}id, type:ANIME) {
                    id
                    idMal
                    title { romaji english userPreferred native }
                    coverImage { extraLarge large }
                    bannerImage
                    episodes
                    status
                    averageScore
                    description
                    genres
                    seasonYear
                    format
                    duration
                    trailer { id site }
                    studios(isMain:true) { nodes { name } }
                    nextAiringEpisode { episode airingAt }
                    relations {
                      edges {
                        relationType
                        node {
                          id
                          type
                          title { romaji english userPreferred native }
                          coverImage { extraLarge large }
                          format
                          episodes
                          status
                          averageScore
                        }
                      }
                    }
                  }
                }
            """.trimIndent()

            val json = post(query, JSONObject().put("id", id)).optJSONObject("data")?.optJSONObject("Media")
                ?: throw IllegalStateException("Anime with ID $id not found on AniList.")

            return parseMedia(json)
        } catch (e: Exception) {
            // The AniList id is passed as is, because detailFromTmdb maps it to a TMDB id through
            // AniBridgeResolver.
            val tmdbFallback = detailFromTmdb(id)
            if (tmdbFallback != null) {
                return tmdbFallback
            }
            throw e
        }
    }

    /**
     * Returns the MAL id for an AniList id, or null for non-positive input, a missing or
     * non-positive idMal, or any failure, since every exception from the lookup is swallowed.
     */
    suspend fun fetchMalId(anilistId: Int): Int? = withContext(Dispatchers.IO) {
        if (anilistId <= 0) return@withContext null
        
        // Known AniList-to-MAL mappings, checked before querying AniList
        val fastPathMal = mapOf(
            918 to 918,
            9969 to 9969,
            15417 to 15417,
            20996 to 28977,
            97889 to 34096,
            99712 to 35843,
            100784 to 36838,
            101925 to 37491
        )
        // Ids in the fixed table are answered without any network call.
        fastPathMal[anilistId]?.let { return@withContext it }

        try {
            val query = "query(\$id:Int!) {\n  Media(id:\$id, type:ANIME) {\n    idMal\n  }\n}"
            val json = post(query, JSONObject().put("id", anilistId))
            val media = json.optJSONObject("data")?.optJSONObject("Media")
            if (media != null && !media.isNull("idMal")) {
                val malId = media.optInt("idMal")
                if (malId > 0) return@withContext malId
            }
        } catch (_: Exception) {
        }
        null
    }

    /**
     * Returns up to 36 upcoming episode schedules, earliest first, each paired with its parsed
     * media; unlike list there are no variables, and the current time is written straight into the
     * query text.
     */
    suspend fun airing(): List<Airing> {
        // AniList's airingAt is in Unix seconds, so milliseconds are divided by 1000 before being
        // used as the airingAt_greater bound.
        val now = System.currentTimeMillis() / 1000
        val query = """
            query {
              Page(page:1, perPage:36) {
                airingSchedules(airingAt_greater:$now, sort:TIME) {
                  episode
                  airingAt
                  media {
                    id
                    idMal
                    title { romaji english userPreferred native }
                    coverImage { extraLarge large }
                    bannerImage
                    episodes
                    status
                    averageScore
                    description
                    genres
                    seasonYear
                    format
                    duration
                    studios(isMain:true) { nodes { name } }
                    nextAiringEpisode { episode airingAt }
                  }
                }
              }
            }
        """.trimIndent()
        // A reply without data.Page.airingSchedules gives an empty list rather than an error.
        val schedules = post(query).optJSONObject("data")?.optJSONObject("Page")?.optJSONArray("airingSchedules") ?: return emptyList()
        return (0 until schedules.length()).mapNotNull { i ->
            val s = schedules.optJSONObject(i) ?: return@mapNotNull null
            val media = s.optJSONObject("media") ?: return@mapNotNull null
            // Schedules without a media object or whose media fails to parse are skipped, so the
            // result can hold fewer than 36 entries.
            runCatching { Airing(parseMedia(media), s.optInt("episode"), s.optLong("airingAt")) }.getOrNull()
        }
    }

    // ─── TMDB Fallback (proxy) ──────────────────────

    // ANIMAP Cache
    private val anibridgeCache = ConcurrentHashMap<Int, Int>()

    /**
     * ANIMAP_BASE serves TMDB-to-AniList id lookups, API_URL receives every GraphQL call, TMDB_IMG
     * is the image base that size segments such as w500 are appended to, and TMDB_VERCEL is the
     * proxy that list and detail fallbacks query.
     */
    companion object {
        private const val ANIMAP_BASE = "https://animap.id/api/map/tmdb"
        private const val API_URL = "https://graphql.anilist.co"
        private const val TMDB_IMG = "https://image.tmdb.org/t/p"
        private const val TMDB_VERCEL = "https://tmdb-proxy.example/api/tmdb"
    }

    /**
     * Lists anime-like titles from the TMDB proxy, keeping only those that resolve to an AniList
     * id so the results carry AniList ids like list does; every network or parse failure in the
     * fetch step gives an empty list instead of an exception.
     */
    suspend fun listFromTmdb(
        sort: String = "TRENDING_DESC",
        page: Int = 1,
        perPage: Int = 15,
        search: String = "",
        genre: String? = null,
        year: Int? = null,
        format: String? = null,
    ): List<Anime> = withContext(Dispatchers.IO) {
        // Only a format of MOVIE (any case) queries movies; any other value, including null,
        // queries TV.
        val isMovie = format.equals("MOVIE", ignoreCase = true)
        val mediaType = if (isMovie) "movie" else "tv"
        // Only SCORE_DESC changes the order, sorting by vote average and requiring at least 300
        // votes; every other sort value falls back to popularity.
        val sortBy = when {
            sort == "SCORE_DESC"      -> "vote_average.desc&vote_count.gte=300"
            sort == "POPULARITY_DESC" -> "popularity.desc"
            else -> "popularity.desc"
        }
        // Movies and TV use different year parameters, so the filter has to follow isMovie; a null
        // or non-positive year adds nothing to the URL.
        val yearFilter = if (year != null && year > 0) {
            if (isMovie) "&primary_release_year=$year" else "&first_air_date_year=$year"
        } else ""

        // A search request ignores the genre and sort arguments and the Japanese-language filter;
        // only discover requests apply them.
        val url = if (search.isNotBlank()) {
            val encoded = URLEncoder.encode(search.trim(), "UTF-8")
            "$TMDB_VERCEL/search/$mediaType?query=$encoded&include_adult=false&page=$page$yearFilter"
        } else {
            // Genres are matched case-insensitively and unknown or null genres fall back to the
            // plain with_genres=16 filter; some genres use different ids for movies and TV.
            val genreId = when(genre?.lowercase(Locale.US)) {
                "action"   -> if (isMovie) "&with_genres=16,28" else "&with_genres=16,10759"
                "comedy"   -> "&with_genres=16,35"
                "horror"   -> "&with_genres=16,27"
                "fantasy"  -> if (isMovie) "&with_genres=16,14" else "&with_genres=16,10765"
                "sci-fi"   -> if (isMovie) "&with_genres=16,878" else "&with_genres=16,10765"
                "drama"    -> "&with_genres=16,18"
                "romance"  -> "&with_genres=16,10749"
                "mystery"  -> "&with_genres=16,9648"
                else       -> "&with_genres=16"
            }
            "$TMDB_VERCEL/discover/$mediaType?with_original_language=ja$genreId$yearFilter&sort_by=$sortBy&page=$page&include_adult=false"
        }

        // 1. Fetch daftar dari TMDB proxy
        val rawResults = mutableListOf<JSONObject>()
        try {
            val req = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()
            // A non-2xx reply or a reply without a results array ends the whole call with an empty
            // list.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val arr = JSONObject(resp.body!!.string()).optJSONArray("results") ?: return@withContext emptyList()
                // TMDB decides the page size, so the results are cut to perPage here; with 20
                // results and perPage 15 only the first 15 are resolved.
                val limit = minOf(arr.length(), perPage)
                for (i in 0 until limit) {
                    arr.optJSONObject(i)?.let { rawResults.add(it) }
                }
            }
        } catch (_: Exception) {
            // Any failure while fetching or parsing the list also ends the call with an empty list
            // rather than throwing.
            return@withContext emptyList()
        }

        // Returning early avoids starting the parallel resolution step when nothing was fetched.
        if (rawResults.isEmpty()) return@withContext emptyList()

        // 2. Resolve ANIMAP IDs dan build objek Anime secara PARALEL
        coroutineScope {
            // Items are resolved concurrently. awaitAll keeps the original order, and
            // filterNotNull drops entries with a non-positive id, no AniList id or those rejected
            // by buildAnimeFromTmdb.
            rawResults.map { item ->
                async(Dispatchers.IO) {
                    // A missing id reads as 0, so such items are dropped without a lookup.
                    val tmdbId = item.optInt("id")
                    if (tmdbId <= 0) return@async null

                    // AniBridge Integration: resolve the TMDB ID to an AniList ID; an unmapped title is dropped
                    val anilistId = resolveAnilistIdFromTmdb(tmdbId) ?: return@async null
                    // buildAnimeFromTmdb can still return null, for example when the item has no
                    // poster, which awaitAll keeps as a null entry for filterNotNull to remove.
                    buildAnimeFromTmdb(item, anilistId)
                }
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Builds an Anime from TMDB details for an AniList id, returning null when AniBridgeResolver
     * gives no TMDB id, both TMDB lookups fail or anything throws; the result keeps the AniList id
     * so it can stand in for detail's result.
     */
    suspend fun detailFromTmdb(anilistId: Int): Anime? = withContext(Dispatchers.IO) {
        try {
            // AniBridge Integration: Resolve AniList ID to real TMDB ID
            val bridgeResult = AniBridgeResolver.resolve(anilistId)
            // Without a bridge result there is no TMDB id to look up.
            val effectiveTmdbId = bridgeResult?.tmdbId ?: return@withContext null

            // Try TV/Movie on the TMDB proxy
            var isMovie = bridgeResult?.tmdbType.equals("movie", ignoreCase = true)
            // A null or non-movie tmdbType starts with the TV endpoint.
            val initialType = if (isMovie) "movie" else "tv"
            
            var req = Request.Builder()
                .url("$TMDB_VERCEL/$initialType/$effectiveTmdbId")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .build()
                
            var resp = client.newCall(req).execute()
            // Only a failed TV lookup is retried as a movie, and at most once; a failed movie
            // lookup is not retried as TV. The first response is closed before the second call so
            // its connection is released.
            if (!resp.isSuccessful && !isMovie) {
                // Instant fallback to movie if TV call failed (ONE call fallback)
                resp.close()
                req = Request.Builder()
                    .url("$TMDB_VERCEL/movie/$effectiveTmdbId")
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                    .build()
                resp = client.newCall(req).execute()
                // Flips isMovie so the format, episode default and result all describe the movie
                // that was actually fetched.
                isMovie = true
            }
            
            // use closes whichever response is current, the first or the retry, and a non-2xx
            // reply turns into a null result.
            resp.use { response ->
                if (!response.isSuccessful) return@use null
                val json = JSONObject(response.body!!.string())

                // TV details use name and movie details use title, so both are tried before the
                // original-language fields; the title is empty if all four are blank.
                val title = json.optString("name").ifBlank {
                    json.optString("title").ifBlank {
                        json.optString("original_name").ifBlank {
                            json.optString("original_title")
                        }
                    }
                }
                // Poster and backdrop paths are turned into full image URLs at widths 500 and
                // 1280; a missing poster becomes an empty string while a missing backdrop becomes
                // null.
                val poster = json.optString("poster_path").let { 
                    if (it.isBlank()) "" else "$TMDB_IMG/w500$it" 
                }
                val backdrop = json.optString("backdrop_path").let { 
                    if (it.isBlank()) null else "$TMDB_IMG/w1280$it" 
                }
                // A missing, zero or negative episode count becomes 1 for a movie and 12 otherwise.
                val episodes = json.optInt("number_of_episodes").takeIf { it > 0 }
                    ?: if (isMovie) 1 else 12
                // TMDB's 0–10 vote average is scaled to AniList's 0–100 range and truncated, for
                // example 7.85 becomes 78; 0.05 would truncate to 0 and is raised to 1, while 0 or
                // a missing value gives null.
                val score = json.optDouble("vote_average", 0.0).let { if (it > 0) (it * 10).toInt().coerceIn(1, 100) else null }
                // Takes the first four characters of the TV or movie release date, so "2019-04-06"
                // gives 2019 and an empty or malformed date gives null.
                val year  = json.optString("first_air_date").ifBlank { json.optString("release_date") }
                                .take(4).toIntOrNull()
                val desc  = json.optString("overview").ifBlank { "No description available." }

                val genres = mutableListOf<String>()
                json.optJSONArray("genres")?.let { arr ->
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.optString("name")?.let { genres.add(it) }
                }

                // Only original_name is read here, so a movie, whose details use original_title,
                // gets no romaji title.
                val originalTitle = json.optString("original_name").takeIf { 
                    it.isNotBlank() && it != title 
                }

                // TMDB status text is only uppercased, not turned into AniList enum names, and
                // RELEASING is used only when the status key is missing.
                Anime(
                    id            = anilistId,           // pakai AniList ID asli
                    title         = title,
                    romajiTitle   = originalTitle,
                    cover         = poster,
                    banner        = backdrop,
                    episodes      = episodes,
                    status        = json.optString("status", "RELEASING").uppercase(),
                    score         = score,
                    description   = desc,
                    genres        = genres,
                    seasonYear    = year,
                    format        = if (isMovie) "MOVIE" else "TV",
                )
            }
        } catch (_: Exception) { null }
    }

    /**
     * Maps a TMDB id to an AniList id, caching each answer in anibridgeCache with -1 marking a
     * known miss, so repeated listFromTmdb calls make at most one lookup per id unless a network
     * error prevented caching.
     */
    private suspend fun resolveAnilistIdFromTmdb(tmdbId: Int): Int? {
        // A cached -1 answers null without a request; a cached positive id is returned directly.
        anibridgeCache[tmdbId]?.let {
            return if (it == -1) null else it
        }
        try {
            val req = Request.Builder()
                .url("$ANIMAP_BASE/$tmdbId")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
                .addHeader("Accept", "application/json")
                .build()
            // A non-2xx reply is cached as a miss, so that id is not looked up again for the
            // repository's lifetime.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    anibridgeCache[tmdbId] = -1
                    return null
                }
                // A missing body becomes an empty string, which makes the JSONObject constructor
                // throw and so ends in the catch below.
                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                val anilistArr = json.optJSONArray("anilist_id")
                // Only the first entry of the anilist_id array is used; a missing array, a missing
                // first element or a non-positive value counts as no mapping and is cached as -1.
                val anId = anilistArr?.optInt(0)?.takeIf { it > 0 }
                anibridgeCache[tmdbId] = anId ?: -1
                return anId
            }
        } catch (e: Exception) {
            // IOExceptions are not cached, so network failures can be retried later, while parse
            // and other errors are remembered as misses.
            if (e !is IOException) anibridgeCache[tmdbId] = -1
            return null
        }
    }

    /**
     * Builds an Anime from one TMDB list item, returning null when the item has no usable name or
     * no poster path, which removes it from listFromTmdb's results.
     */
    private fun buildAnimeFromTmdb(item: JSONObject, anilistId: Int): Anime? {
        // Tries the TV name fields before the movie title fields; return inside ifBlank leaves the
        // whole function when all four are blank.
        val name = item.optString("name").ifBlank { item.optString("original_name") }
            .ifBlank { item.optString("title") }.ifBlank { item.optString("original_title") }
            .ifBlank { return null }
        val poster = item.optString("poster_path").let {
            if (it.isBlank()) return null else "$TMDB_IMG/w500$it"
        }
        val backdrop = item.optString("backdrop_path").let {
            if (it.isBlank()) null else "$TMDB_IMG/w1280$it"
        }
        // Reads the year like detailFromTmdb does: the first four characters of the TV air date or
        // the movie release date, or null.
        val year = item.optString("first_air_date").ifBlank { item.optString("release_date") }.take(4).toIntOrNull()
        // Uses the same scaling as detailFromTmdb: a vote average of 8.2 becomes 82, and 0 or a
        // missing value gives null.
        val score = item.optDouble("vote_average", 0.0).let {
            if (it > 0) (it * 10).toInt().coerceIn(1, 100) else null
        }
        val desc = item.optString("overview").ifBlank { "" }

        // Only ids listed here become genre names; any other id in genre_ids is dropped without a
        // placeholder.
        val genreMap = mapOf(
            10759 to "Action", 35 to "Comedy", 18 to "Drama", 10749 to "Romance",
            9648 to "Mystery", 10765 to "Fantasy", 27 to "Horror", 878 to "Sci-Fi",
            10762 to "Kids", 10751 to "Family", 10764 to "Reality", 10768 to "War"
        )
        val genres = mutableListOf<String>()
        item.optJSONArray("genre_ids")?.let { arr ->
            for (i in 0 until arr.length()) genreMap[arr.optInt(i)]?.let { genres.add(it) }
        }

        // original_name (a movie's original_title) is kept only when present and not the display name.
        val originalTitle = item.optString("original_name").ifBlank { item.optString("original_title") }.takeIf {
            it.isNotBlank() && it != name
        }

        // List items get no episode count and are always marked RELEASING; an item with a title
        // key is treated as a movie, since TV items carry name instead.
        return Anime(
            id = anilistId, title = name, romajiTitle = originalTitle,
            cover = poster, banner = backdrop,
            status = "RELEASING", score = score, description = desc,
            genres = genres,
            seasonYear = year, format = if (item.has("title")) "MOVIE" else "TV"
        )
    }
}
