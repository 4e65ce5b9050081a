/*
 * Holds one manga chapter download as an immutable value: chapter identity, page counts, status,
 * progress and any error, so any change needs copy().
 */
package com.ixnonex.aniverse.data.download

data class MangaDownloadTask(
    val mangaId: String,
    val mangaTitle: String,
    val mangaPoster: String? = null,
    val chapterId: String,
    val chapterNumber: String,
    val chapterTitle: String? = null,
    val totalPages: Int = 0,
    val downloadedPages: Int = 0,
    val status: DownloadStatus = DownloadStatus.IDLE,
    val progress: Float = 0f,
    val error: String? = null
)
