/*
 * Immutable value holding one candidate; season may be null, and candidateSlugs defaults to empty.
 */
package com.ixnonex.aniverse.data.mapping

data class EpisodeCandidate(
    val saltId: String,
    val season: Int?,
    val finalEp: Int,
    val isMovie: Boolean,
    val source: String,
    val candidateSlugs: List<String> = emptyList()
)
