/*
 * Names one show id and season, with ranges empty unless given.
 */
package com.ixnonex.aniverse.data.mapping

data class AniBridgeShowTarget(
    val id: Int,
    val season: Int,
    val ranges: List<AniBridgeTargetRange> = emptyList()
)
