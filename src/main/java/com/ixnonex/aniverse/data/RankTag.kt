/*
 * Describes one rank tag with level and streak thresholds, color and grouping.
 */
package com.ixnonex.aniverse.data

data class RankTag(
    val id: String,
    val title: String,
    val minLevel: Int = 1,
    val minStreak: Int = 0,
    val colorHex: Long,
    val category: String,
    val description: String
)
