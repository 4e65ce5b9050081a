/*
 * Describes one manga chapter identified by chapterId, with its number held as a String and its
 * title, date, group and volume allowed to be null.
 */
package com.ixnonex.aniverse.data.manga

data class MangaChapter(
    val number: String,
    val title: String? = null,
    val chapterId: String,
    val releaseDate: String? = null,
    val url: String = "",
    val group: String? = null,
    val volume: String? = null,
    val source: String = "weebcentral",
)
