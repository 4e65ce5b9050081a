/*
 * One GIF entry; previewUrl falls back to url, and source defaults to "giphy".
 */
package com.ixnonex.aniverse.data.giphy

data class GifItem(
    val id: String,
    val title: String,
    val url: String,
    val previewUrl: String = url,
    val source: String = "giphy",
    val ratio: Float = 1f
)
