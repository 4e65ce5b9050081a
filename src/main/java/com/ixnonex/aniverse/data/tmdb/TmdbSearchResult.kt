/*
 * Pairs a TMDB id with the media type used in request paths.
 */
package com.ixnonex.aniverse.data.tmdb

data class TmdbSearchResult(val id: Int, val type: String)
