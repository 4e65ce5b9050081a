/*
 * Builds a TmdbDetails record for an AniList entry: it checks a shared cache, has TmdbRepository
 * resolve a TMDB id and media type, requests the details with credits, images and external ids
 * appended, and maps the JSON into title, text, rating, dates, genres, cast, image URLs and
 * seasons. Resolution failures and non-success responses are stored in TmdbRepository.detailsCache
 * as null, so later calls with the same key return null without a request. Exceptions are not
 * cached.
 */
package com.ixnonex.aniverse.data.tmdb

import java.util.Locale
import kotlin.math.min
import okhttp3.Request
import org.json.JSONObject

/**
 * Loads the full TMDB details for an AniList entry, caching both hits and misses.
 */
internal suspend fun fetchDetails(anilistId: Int, title: String, year: Int?, format: String): TmdbDetails? {
    // The key joins id, lowercased title and year, e.g. 21, "One Piece", 1999 gives "21::one
    // piece::1999"; a null year becomes the text "null".
    val cacheKey = "$anilistId::${title.lowercase(Locale.US)}::$year"
    // containsKey rather than a null check lets a cached null count as a hit, so known misses are
    // not fetched again.
    if (TmdbRepository.detailsCache.containsKey(cacheKey)) return TmdbRepository.detailsCache[cacheKey]
    val resolved = TmdbRepository.resolveTmdbId(anilistId, title, year, format) ?: run {
        TmdbRepository.detailsCache[cacheKey] = null
        return null
    }
    // The resolved type and id form the path, e.g. tv/1234, and include_image_language limits the
    // appended images to English and language-less ones.
    val url = "https://aniversee.vercel.app/api/tmdb/${resolved.type}/${resolved.id}" +
        "?append_to_response=credits,images,external_ids&include_image_language=en,null"
    return try {
        val req = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
            .build()
        // use closes the response; return@use null leaves only the lambda, and that null becomes
        // the value of the try.
        TmdbRepository.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                TmdbRepository.detailsCache[cacheKey] = null
                return@use null
            }
            // body!! throws when there is no body; the catch below turns that and any JSON parse
            // error into null.
            val root = JSONObject(resp.body!!.string())
            // Movies carry title and TV entries carry name; the passed-in title is used only when
            // the name key is absent.
            val name = root.optString("title").ifBlank { root.optString("name", title) }
            val overview = root.optString("overview").takeIf { it.isNotBlank() }
            val tagline = root.optString("tagline").takeIf { it.isNotBlank() }
            // A vote_average of 0 is treated as unrated and becomes null.
            val rating = if (root.has("vote_average")) root.optDouble("vote_average").takeIf { it > 0 } else null
            // release_date is set for movies and first_air_date for TV; if both are blank the date
            // is null.
            val release = root.optString("release_date").ifBlank {
                root.optString("first_air_date")
            }.takeIf { it.isNotBlank() }
            // A movie has a single runtime, while TV gives an episode_run_time array whose first
            // value is taken; empty arrays and zero values give null.
            val runtime = when {
                root.has("runtime") -> root.optInt("runtime").takeIf { it > 0 }
                root.has("episode_run_time") -> root.optJSONArray("episode_run_time")
                    ?.takeIf { it.length() > 0 }?.optInt(0)?.takeIf { it > 0 }
                else -> null
            }
            val genres = buildList {
                val arr = root.optJSONArray("genres")
                if (arr != null) for (i in 0 until arr.length()) {
                    val g = arr.optJSONObject(i) ?: continue
                    val gn = g.optString("name")
                    if (gn.isNotBlank()) add(gn)
                }
            }
            // external_ids.imdb_id is preferred, then the top-level imdb_id; only values starting
            // with tt are kept.
            val imdbFromExternal = root.optJSONObject("external_ids")
                ?.optString("imdb_id")
                ?.takeIf { it.startsWith("tt") }
                ?: root.optString("imdb_id").ifBlank { null }?.takeIf { it.startsWith("tt") }
            val cast = buildList {
                root.optJSONObject("credits")?.optJSONArray("cast")?.let { arr ->
                    val max = min(arr.length(), 24)
                    // At most the first 24 entries are read, and those with blank names are
                    // skipped, so the list can be shorter.
                    for (i in 0 until max) {
                        val c = arr.optJSONObject(i) ?: continue
                        val id = c.optInt("id")
                        val n = c.optString("name")
                        if (n.isBlank()) continue
                        val char = c.optString("character").ifBlank { null }
                        val profilePath = c.optString("profile_path").ifBlank { null }
                        // w185 is the size segment of the image URL; members without a
                        // profile_path get a null image.
                        val imgUrl = profilePath?.let { "https://image.tmdb.org/t/p/w185$it" }
                        add(TmdbCastMember(id, n, char, imgUrl))
                    }
                }
            }
            // posterPath holds the entry's own backdrop_path and is the fallback for the backdrop
            // choice below.
            val posterPath = root.optString("backdrop_path").ifBlank { null }
            val images = root.optJSONObject("images")
            val backdrops = images?.optJSONArray("backdrops")
            // Prefer the first backdrop at least 1280px wide, else the default backdrop
            val backdropPath = if (backdrops != null && backdrops.length() > 0) {
                var best: String? = null
                for (i in 0 until backdrops.length()) {
                    val obj = backdrops.optJSONObject(i) ?: continue
                    val fp = obj.optString("file_path")
                    if (fp.isBlank()) continue
                    // A missing width counts as 0; e.g. widths [780, 1920, 3840] pick the 1920
                    // one, since the loop stops at the first match.
                    if (obj.optInt("width", 0) >= 1280) { best = fp; break }
                }
                best ?: posterPath
            } else posterPath
            val backdrop = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" }
            val logoUrl = images?.optJSONArray("logos")?.let { logos ->
                if (logos.length() == 0) return@let null
                var bestLogo: String? = null
                var bestScore = -1
                for (i in 0 until logos.length()) {
                    val obj = logos.optJSONObject(i) ?: continue
                    val fp = obj.optString("file_path")
                    if (fp.isBlank()) continue
                    // SVG files are skipped, so a list with only SVG logos yields no logo URL.
                    if (fp.endsWith(".svg", ignoreCase = true)) continue
                    // English first, then language-neutral, then any other language; votes add on top
                    val lang = obj.optString("iso_639_1")
                    val langBonus = when {
                        lang == "en" -> 10
                        lang.isBlank() || lang == "null" -> 5
                        else -> 1
                    }
                    // vote_average is truncated, e.g. an English logo rated 5.4 scores 15 and
                    // beats a language-neutral one rated 9.9 at 14; ties keep the earlier logo
                    // because the test is strict.
                    val score = langBonus + obj.optDouble("vote_average", 0.0).toInt()
                    if (score > bestScore) { bestScore = score; bestLogo = fp }
                }
                bestLogo
            }?.let { "https://image.tmdb.org/t/p/w500$it" }
            val seasons = buildList {
                root.optJSONArray("seasons")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        // A missing season_number defaults to -1 and is skipped together with
                        // season 0.
                        val sn = obj.optInt("season_number", -1)
                        if (sn <= 0) continue // skip specials (season 0)
                        val ec = obj.optInt("episode_count", 0)
                        // The "Season N" name applies only when the name key is absent.
                        val sname = obj.optString("name", "Season $sn")
                        add(TmdbSeasonInfo(sn, ec, sname))
                    }
                }
            }
            TmdbDetails(
                tmdbId = resolved.id,
                tmdbType = resolved.type,
                imdbId = imdbFromExternal,
                title = name,
                overview = overview,
                tagline = tagline,
                voteAverage = rating,
                releaseDate = release,
                episodeRunTime = runtime,
                genres = genres,
                backdropUrl = backdrop,
                logoUrl = logoUrl,
                cast = cast,
                seasons = seasons,
            ).also { TmdbRepository.detailsCache[cacheKey] = it }
        }
    } catch (e: Exception) {
        // Exceptions return null without writing the cache, so a later call with the same key
        // tries again.
        null
    }
}
