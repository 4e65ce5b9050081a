/*
 * Links an AniList id to optional external ids; show targets default to empty, other ids to null.
 */
package com.ixnonex.aniverse.data.mapping

data class AniBridgeEntry(
    val anilistId: Int,
    val tmdbShowTargets: List<AniBridgeShowTarget> = emptyList(),
    val tmdbMovieId: Int? = null,
    val tvdbId: Int? = null,
    val malId: Int? = null,
    val imdbId: String? = null
)
