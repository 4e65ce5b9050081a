/*
 * Records the last chapter read in a novel; the timestamp defaults to the moment the item is
 * constructed.
 */
package com.ixnonex.aniverse.data.novel

data class NovelHistoryItem(
    val slug: String,
    val title: String,
    val cover: String,
    val lastChapterSlug: String,
    val lastChapterTitle: String,
    val timestamp: Long = System.currentTimeMillis()
)
