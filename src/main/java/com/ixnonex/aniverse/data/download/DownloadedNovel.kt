/*
 * Summarises one downloaded novel, keyed by slug, with its chapter count, total size and latest
 * download time.
 */
package com.ixnonex.aniverse.data.download

data class DownloadedNovel(
    val novelSlug: String,
    val title: String,
    val cover: String,
    val source: String = "novelfire",
    val chaptersCount: Int = 0,
    val totalSizeBytes: Long = 0,
    val lastDownloadedAt: Long = System.currentTimeMillis()
)
