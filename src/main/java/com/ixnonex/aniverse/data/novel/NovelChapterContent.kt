/*
 * Holds a chapter's text as paragraphs; the previous and next slugs are null when not supplied.
 */
package com.ixnonex.aniverse.data.novel

data class NovelChapterContent(
    val novelSlug: String,
    val chapterSlug: String,
    val title: String,
    val paragraphs: List<String>,
    val prevChapterSlug: String? = null,
    val nextChapterSlug: String? = null
)
