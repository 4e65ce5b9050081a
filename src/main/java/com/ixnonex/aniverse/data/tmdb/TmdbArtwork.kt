package com.ixnonex.aniverse.data.tmdb

/**
 * Remote TMDB imagery for an entry.
 *
 *  [backdropUrl]  — A wide "hero" backdrop. Nullable when absent.
 *  [logoUrl]      — A title logo. Nullable when absent.
 */
data class TmdbArtwork(
    val tmdbId: Int,
    val tmdbType: String,
    val backdropUrl: String?,
    val logoUrl: String?,
)
