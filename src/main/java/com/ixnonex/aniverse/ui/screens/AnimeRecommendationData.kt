/*
 * One anime recommendation entry; score is kept as a String, not a number.
 */
package com.ixnonex.aniverse.ui.screens

data class AnimeRecommendationData(
    val animeId: Int,
    val title: String,
    val cover: String,
    val score: String,
    val format: String,
    val comment: String,
)
