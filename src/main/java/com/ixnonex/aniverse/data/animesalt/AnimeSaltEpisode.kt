package com.ixnonex.aniverse.data.animesalt

/**
 * Episode in a series
 */
data class AnimeSaltEpisode(
    val season: Int,
    val episode: Int,
    val absoluteEpisode: Int,
    val title: String? = null,
    val url: String,
    val slug: String
)
