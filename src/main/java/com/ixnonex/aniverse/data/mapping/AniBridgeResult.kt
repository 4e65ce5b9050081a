/*
 * Carries one AniList id's mapping; unless set, defaultSeason is 1 and source is "bundled", while
 * ids, type and title stay null.
 */
package com.ixnonex.aniverse.data.mapping

data class AniBridgeResult(
    val anilistId: Int,
    val tmdbId: Int? = null,
    val tmdbType: String? = null,
    val tvdbId: Int? = null,
    val malId: Int? = null,
    val imdbId: String? = null,
    val title: String? = null,
    val defaultSeason: Int = 1,
    val source: String = "bundled",
    val tmdbShowTargets: List<AniBridgeShowTarget> = emptyList()
)
