/*
 * Describes one saved manga bookmark: the series, plus an optional chapter and page position, with
 * a bookmark type saying which level it marks.
 */
package com.ixnonex.aniverse.data.manga

/**
 * updatedAt defaults to the construction time in milliseconds, and copy() keeps the old value
 * unless a new one is passed.
 */
data class MangaBookmarkItem(
    val mangaId: String,
    val title: String,
    val poster: String? = null,
    val type: String? = "Manga",
    val bookmarkType: MangaBookmarkType = MangaBookmarkType.SERIES,
    val chapterId: String? = null,
    val chapterNumber: String? = null,
    val pageIndex: Int = 0,
    val pageCount: Int = 0,
    val latestChapter: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
