/*
 * Describes one manga's details: only id and title are required, description defaults to empty,
 * type to Manga and source to weebcentral.
 */
package com.ixnonex.aniverse.data.manga

data class MangaInfo(
    val id: String,
    val title: String,
    val altTitle: String? = null,
    val poster: String? = null,
    val description: String = "",
    val type: String? = "Manga",
    val status: String? = null,
    val rating: String? = null,
    val genres: List<String> = emptyList(),
    val source: String = "weebcentral"
)
