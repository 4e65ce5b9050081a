/*
 * Holds one favorite anime's id, title, cover image, score and format, with score kept as text.
 */
package com.ixnonex.aniverse.ui.components

data class ParsedFavoriteAnime(
    val id: Int,
    val title: String,
    val coverImage: String,
    val score: String,
    val format: String
)
