/*
 * Describes one downloaded manga chapter, linked to its manga record through mangaId.
 */
package com.ixnonex.aniverse.data.download

data class DownloadedMangaChapter(
    val mangaId: String,
    val chapterId: String,
    val chapterNumber: String,
    val chapterTitle: String? = null,
    val pageCount: Int = 0,
    val downloadedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long = 0
)
