/*
 * Holds one manga's last-read chapter and page, with both page fields defaulting to 0.
 */
package com.ixnonex.aniverse.data.manga

/**
 * updatedAt is stamped in epoch milliseconds at construction, and copy() keeps the old stamp
 * unless it is passed.
 */
data class MangaHistoryItem(
    val mangaId: String,
    val title: String,
    val poster: String? = null,
    val type: String? = "Manga",
    val chapterId: String,
    val chapterNumber: String,
    val chapterTitle: String? = null,
    val pageIndex: Int = 0,
    val pageCount: Int = 0,
    val updatedAt: Long = System.currentTimeMillis()
)
