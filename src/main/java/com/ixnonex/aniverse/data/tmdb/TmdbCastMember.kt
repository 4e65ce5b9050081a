package com.ixnonex.aniverse.data.tmdb

/**
 * A cast credit from TMDB.
 */
data class TmdbCastMember(
    val id: Int,
    val name: String,
    val character: String?,
    val profileUrl: String?,
)
