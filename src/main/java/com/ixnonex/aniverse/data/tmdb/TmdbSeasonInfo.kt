/*
 * One numbered season with its episode count and display name.
 */
package com.ixnonex.aniverse.data.tmdb

data class TmdbSeasonInfo(
    val seasonNumber: Int,
    val episodeCount: Int,
    val name: String,
)
