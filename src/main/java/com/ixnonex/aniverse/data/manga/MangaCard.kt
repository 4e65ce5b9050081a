/*
 * Holds a short listing entry for one manga, where type defaults to "Manga" and source to
 * "weebcentral" when not given.
 */
package com.ixnonex.aniverse.data.manga

data class MangaCard(
    val id: String,
    val title: String,
    val poster: String? = null,
    val type: String? = "Manga",
    val chapter: String? = null,
    val updated: String? = null,
    val source: String = "weebcentral",
)
