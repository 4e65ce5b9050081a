/*
 * Resolves a TMDB id and media type for an AniList entry, caching results and misses in
 * TmdbRepository.idCache under the same key shape as the details cache. AniBridgeResolver is tried
 * first for positive AniList ids. When it gives no positive TMDB id, the cleaned title goes to a
 * multi search, and the results are scanned for movie or tv hits.
 */
package com.ixnonex.aniverse.data.tmdb

import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import java.net.URLEncoder
import java.util.Locale
import okhttp3.Request
import org.json.JSONObject

/**
 * Finds the TMDB id and media type for an AniList entry: mapping service first, title search as fallback.
 */
internal suspend fun resolveId(anilistId: Int, title: String, year: Int?, format: String): TmdbSearchResult? {
    val cacheKey = "$anilistId::${title.lowercase(Locale.US)}::$year"
    if (TmdbRepository.idCache.containsKey(cacheKey)) return TmdbRepository.idCache[cacheKey]

    // Ids of 0 or below skip the mapping service.
    val bridgeResult = anilistId.takeIf { it > 0 }?.let { AniBridgeResolver.resolve(it) }
    if (bridgeResult?.tmdbId != null && bridgeResult.tmdbId > 0) {
        // Without a mapped type, format MOVIE in any case means movie and every other format means
        // tv.
        val type = bridgeResult.tmdbType ?: if (format.equals("MOVIE", true)) "movie" else "tv"
        val result = TmdbSearchResult(bridgeResult.tmdbId, type)
        TmdbRepository.idCache[cacheKey] = result
        return result
    }

    val preferredType = if (format.equals("MOVIE", true)) "movie" else "tv"
    val query = TmdbRepository.cleanTitle(title)
    val encoded = URLEncoder.encode(query, "UTF-8")
    val url = "https://aniversee.vercel.app/api/tmdb/search/multi?query=$encoded"
    return try {
        val req = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) Aniverse/3.0")
            .build()
        TmdbRepository.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                TmdbRepository.idCache[cacheKey] = null
                return@use null
            }
            val root = JSONObject(resp.body!!.string())
            // A body without results returns null without caching, unlike a failed status.
            val arr = root.optJSONArray("results") ?: return@use null
            // First hit of the preferred type wins; otherwise the first movie/tv hit
            var fallback: TmdbSearchResult? = null
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val mType = obj.optString("media_type")
                if (mType != "movie" && mType != "tv") continue
                val tid = obj.optInt("id").takeIf { it > 0 } ?: continue
                if (mType == preferredType) {
                    // E.g. for format TV with results [person, movie 10, tv 20], tv 20 is returned
                    // and movie 10 was only the fallback.
                    return@use TmdbSearchResult(tid, mType).also { TmdbRepository.idCache[cacheKey] = it }
                }
                if (fallback == null) fallback = TmdbSearchResult(tid, mType)
            }
            // The fallback is cached even when null, so a search with no movie or tv hits is not
            // repeated.
            fallback.also { TmdbRepository.idCache[cacheKey] = it }
        }
    } catch (e: Exception) {
        null
    }
}
