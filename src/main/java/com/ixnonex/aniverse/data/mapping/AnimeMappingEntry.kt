/*
 * Ties saltId to season and startEpisode, each 1 by default but nullable.
 */
package com.ixnonex.aniverse.data.mapping

data class AnimeMappingEntry(
    val saltId: String,
    val season: Int? = 1,
    val startEpisode: Int? = 1,
    val dekhoSlug: String? = null,
    val episodeOffset: Int = 0  // 0 = no offset
)
