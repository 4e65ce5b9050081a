/*
 * Holds a novel's detail data; rating, status, counts and views are optional text, and source
 * defaults to "novelfire" unless one is given.
 */
package com.ixnonex.aniverse.data.novel

data class NovelDetail(
    val slug: String,
    val title: String,
    val cover: String,
    val author: String? = null,
    val rating: String? = null,
    val status: String? = null,
    val chaptersCount: String? = null,
    val views: String? = null,
    val genres: List<String> = emptyList(),
    val synopsis: String = "",
    val firstChapterSlug: String? = null,
    val source: String = "novelfire"
)
