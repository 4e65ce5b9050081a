/*
 * Holds one season's number, episode count and episode numbers.
 */
package com.ixnonex.aniverse.data.animesalt

/**
 * episodeCount is passed in separately, so it can differ from episodes.size.
 */
data class AnimeSaltSeason(
    val number: Int,
    val episodeCount: Int,
    val episodes: List<Int> = emptyList(),
)
