package com.ixnonex.aniverse.data.tmdb

import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * MAPPED TMDb EPISODE STILLS
 * -------------------------------------------------------------
 * Fetches TMDb episode stills for an AniList entry, keyed by episode number.
 *
 * When AniBridge provides TMDb show targets, each target's season is fetched
 * once and its episodes are mapped onto the source episode numbers through the
 * target's ranges. Otherwise episodes are stored both under their number within
 * the season and under an absolute number counted across the show's seasons.
 * Movies yield a single entry built from the TMDb details.
 *
 * Every result, including the empty map used on failure, is cached, except those a failed season
 * fetch can give (no season list, or no episodes), so a later call retries.
 */
suspend fun TmdbRepository.fetchEpisodesMapped(
    anilistId: Int,
    title: String,
    season: Int?,
    format: String,
): Map<Int, TmdbEpisodeStill> {
    // The title is lowercased with Locale.US so the key does not depend on the device locale. A
    // null season becomes the text "null", so it is cached separately from season 1.
    val key = "mapped_eps:$anilistId:${title.lowercase(Locale.US)}:$season"
    // containsKey is used instead of a null check so that cached empty results, including
    // failures, are returned without fetching again.
    if (mappedEpisodesCache.containsKey(key)) return mappedEpisodesCache[key] ?: emptyMap()

    return try {
        val bridge = if (anilistId > 0) AniBridgeResolver.resolve(anilistId) else null
        val bridgeTmdb = bridge?.tmdbId?.takeIf { it > 0 }?.let {
            // The bridge's own TMDb type takes precedence. The format only decides the type when
            // the bridge gives none.
            TmdbSearchResult(it, bridge.tmdbType ?: if (format.equals("MOVIE", true)) "movie" else "tv")
        }
        val tmdb = bridgeTmdb ?: resolveTmdbId(anilistId, title, format = format)

        if (tmdb == null) {
            mappedEpisodesCache[key] = emptyMap()
            emptyMap()
        } else if (tmdb.type == "movie" || format.equals("MOVIE", true)) {
            val details = getDetails(anilistId, title, format = format)
            val res = mapOf(1 to TmdbEpisodeStill(1, details?.title ?: title, details?.backdropUrl, details?.overview))
            mappedEpisodesCache[key] = res
            res
        } else {
            val out = ConcurrentHashMap<Int, TmdbEpisodeStill>()

            // ── Bridge targets: fetch each distinct season once, then map through the ranges ──
            val targets = bridge?.tmdbShowTargets ?: emptyList()
            if (targets.isNotEmpty()) {
                val distinctSeasons = targets.map { it.season }.distinct()
                // Each distinct season is fetched concurrently. If one fetch throws,
                // coroutineScope cancels the rest and the catch below caches an empty map.
                val bySeason = coroutineScope {
                    distinctSeasons
                        .map { seasonNumber -> async { seasonNumber to fetchSingleSeasonEpisodesRaw(tmdb.id, seasonNumber) } }
                        .awaitAll()
                        .toMap()
                }
                for (target in targets) {
                    val episodes = bySeason[target.season].orEmpty()
                    if (episodes.isEmpty()) continue
                    if (target.ranges.isNotEmpty()) {
                        for (range in target.ranges) {
                            // Each episode can be written up to three times per range, and later
                            // writes replace earlier ones with the same key. The target-range
                            // mapping runs last, so it wins over the positional one.
                            episodes.forEachIndexed { idx, tmdbEp ->
                                val epNum = idx + 1
                                if (tmdbEp.episodeNumber >= range.sourceStart && tmdbEp.episodeNumber <= range.sourceEnd) {
                                    val absolute = tmdbEp.episodeNumber
                                    out[absolute] = TmdbEpisodeStill(absolute, tmdbEp.name, tmdbEp.stillUrl, tmdbEp.overview)
                                }
                                // Map the episode at position idx onto the source range if its position is within the target span
                                if (epNum >= range.targetStart && epNum <= range.targetEnd) {
                                    // Positional mapping: with target 1..12, sourceStart 13 and idx 2, the third
                                    // episode of the season becomes episode 15, capped at
                                    // sourceEnd.
                                    val absolute = range.sourceStart + (epNum - range.targetStart)
                                    if (absolute <= range.sourceEnd) {
                                        out[absolute] = TmdbEpisodeStill(absolute, tmdbEp.name, tmdbEp.stillUrl, tmdbEp.overview)
                                    }
                                }
                                // Map a TV episode inside target_start..target_end onto the source range
                                if (tmdbEp.episodeNumber >= range.targetStart && tmdbEp.episodeNumber <= range.targetEnd) {
                                    // With target 1..12 mapped onto source 13..24, TMDb episode 3
                                    // gives offset 2 and is stored as 15.
                                    val offset = tmdbEp.episodeNumber - range.targetStart
                                    val absolute = range.sourceStart + offset
                                    if (absolute <= range.sourceEnd) {
                                        out[absolute] = TmdbEpisodeStill(absolute, tmdbEp.name, tmdbEp.stillUrl, tmdbEp.overview)
                                    }
                                }
                            }
                        }
                    } else {
                        // No episode ranges: keep the TMDb episode numbers
                        episodes.forEach { ep ->
                            out[ep.episodeNumber] = ep
                        }
                    }
                }
                // If the ranges produce nothing, control falls through to the per-season numbering
                // below rather than caching an empty map.
                if (out.isNotEmpty()) {
                    val res = out.toMap()
                    mappedEpisodesCache[key] = res
                    return res
                }
            }

            // ── Fallback: per-season and absolute episode numbering ──
            val seasons = fetchShowSeasons(tmdb.id)
            if (seasons.isEmpty()) {
                // Without a season list, episodes keep their own TMDb numbers from the requested
                // season, or from season 1. Not cached, as the list may be missing only for now.
                fetchSingleSeasonEpisodesRaw(tmdb.id, season ?: 1)
                    .associateBy { it.episodeNumber }
            } else {
                val s = season ?: 1
                // Explicit season > 1 that exists on TMDb: fetch only that season.
                val directMatch = s > 1 && seasons.any { it.seasonNumber == s }
                if (directMatch) {
                    var running = 0
                    for (meta in seasons) {
                        // running sums the episode counts of every earlier listed season,
                        // excluding season 0 when TMDb lists it.
                        if (meta.seasonNumber in 1 until s) running += meta.episodeCount
                    }
                    val episodes = fetchSingleSeasonEpisodesRaw(tmdb.id, s)
                    episodes.forEachIndexed { index, stillRaw ->
                        val epNum = index + 1
                        out[epNum] = TmdbEpisodeStill(epNum, stillRaw.name, stillRaw.stillUrl, stillRaw.overview)
                        // A TMDb number greater than the position means TMDb already numbers the
                        // season absolutely, so that number is kept. Otherwise, with running 12,
                        // position 3 gives 15.
                        val absoluteNumber = if (stillRaw.episodeNumber > epNum) stillRaw.episodeNumber else running + epNum
                        out[absoluteNumber] = TmdbEpisodeStill(absoluteNumber, stillRaw.name, stillRaw.stillUrl, stillRaw.overview)
                    }
                    val res = out.toMap()
                    if (res.isNotEmpty()) mappedEpisodesCache[key] = res
                    res
                } else {
                    val bySeason = coroutineScope {
                        seasons
                            .map { info -> async { info.seasonNumber to fetchSingleSeasonEpisodesRaw(tmdb.id, info.seasonNumber) } }
                            .awaitAll()
                            .toMap()
                    }
                    var running = 0
                    for (meta in seasons) {
                        val ts = bySeason[meta.seasonNumber].orEmpty()
                        var idxInSeason = 0
                        for (stillRaw in ts) {
                            idxInSeason += 1
                            val absoluteNumber = if (stillRaw.episodeNumber > idxInSeason) stillRaw.episodeNumber else running + idxInSeason
                            out[absoluteNumber] = TmdbEpisodeStill(absoluteNumber, stillRaw.name, stillRaw.stillUrl, stillRaw.overview)
                            // Per-season numbers are written after the absolute ones, and only for
                            // the requested season, so other seasons do not replace its low
                            // numbers.
                            if (meta.seasonNumber == s) out[idxInSeason] = TmdbEpisodeStill(idxInSeason, stillRaw.name, stillRaw.stillUrl, stillRaw.overview)
                        }
                        // When a season returns no episodes, its metadata count still advances the
                        // offset, so later seasons keep their absolute numbers.
                        running += if (ts.isNotEmpty()) ts.size else meta.episodeCount
                    }
                    val res = out.toMap()
                    if (res.isNotEmpty()) mappedEpisodesCache[key] = res
                    res
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are cached as an empty map, so the same key is not retried while the entry
        // stays in the cache.
        mappedEpisodesCache[key] = emptyMap()
        emptyMap()
    }
}
