package com.ixnonex.aniverse.data.tmdb

/**
 * Rich remote metadata for one entry from TMDB. Identity (tmdbId/tmdbType/title)
 * and the genre, cast and season lists are always present; the remaining fields
 * are nullable.
 */
data class TmdbDetails(
    val tmdbId: Int,
    val tmdbType: String,
    val imdbId: String?,
    val title: String,
    val overview: String?,
    val tagline: String?,
    val voteAverage: Double?,
    val releaseDate: String?,
    val episodeRunTime: Int?,
    val genres: List<String>,
    val backdropUrl: String?,
    val logoUrl: String?,
    val cast: List<TmdbCastMember>,
    // Per-season metadata; empty unless supplied.
    val seasons: List<TmdbSeasonInfo> = emptyList(),
)
