package com.ixnonex.aniverse.data.tmdb

/**
 * One episode still image from TMDB for a single episode.
 */
data class TmdbEpisodeStill(
    val episodeNumber: Int,
    val name: String?,
    val stillUrl: String?,
    val overview: String? = null,
)
