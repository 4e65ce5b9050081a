/*
 * Summarises one downloaded manga with its chapter count, total size and latest download time.
 */
package com.ixnonex.aniverse.data.download

data class DownloadedManga(
    val mangaId: String,
    val title: String,
    val poster: String? = null,
    val chaptersCount: Int = 0,
    val totalSizeBytes: Long = 0,
    val lastDownloadedAt: Long = System.currentTimeMillis()
)
