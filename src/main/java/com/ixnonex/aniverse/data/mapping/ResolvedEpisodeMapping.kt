/*
 * Immutable value linking an AniList episode to a TMDB episode; tmdbType defaults to "tv" and
 * tmdbSeason to 1.
 */
package com.ixnonex.aniverse.data.mapping

data class ResolvedEpisodeMapping(
    val anilistId: Int,
    val anilistEpisode: Int,
    val tmdbId: Int,
    val tmdbType: String = "tv",
    val tmdbSeason: Int = 1,
    val tmdbEpisode: Int,
    val mappingSource: String
)
