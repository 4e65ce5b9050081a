package com.ixnonex.aniverse.data.animesalt

/**
 * Resolved AnimeSalt association for a single AniList title.
 *
 * `episodeMap` is keyed by AniList episode number and gives a concrete AnimeSalt episode page.
 */
data class AnimeSaltSeriesRelationship(
    /** AniList id used for lookup. */
    val anilistId: Int,
    /** Matched AnimeSalt title. */
    val matchedTitle: String,
    /** Normalized AnimeSalt title used for matching. */
    val normalizedTitle: String,
    /** Canonical AnimeSalt series slug. */
    val seriesSlug: String,
    /** Raw indexed episodes for this series. */
    val indexedEpisodes: List<AnimeSaltEpisode> = emptyList(),
    /** AniList episode -> AnimeSalt episode mapping. */
    val episodeMap: Map<Int, ResolvedEpisode>,
) {
    /**
     * Recomputed on every access. Seasons appear in ascending number order, each listing episode
     * numbers in index order; duplicates are kept and counted. For seasons 2,1,2 the result is
     * season 1 (count 1) then season 2 (count 2). Empty when no episodes are indexed.
     */
    val seasons: List<AnimeSaltSeason>
        get() = indexedEpisodes.groupBy { it.season }
            .map { (season, episodes) -> AnimeSaltSeason(season, episodes.size, episodes.map { it.episode }) }
            .sortedBy { it.number }
}
