/*
 * Holds one novel chapter download as an immutable value, with source defaulting to "novelfire"
 * and status starting at IDLE.
 */
package com.ixnonex.aniverse.data.download

data class NovelDownloadTask(
    val novelSlug: String,
    val novelTitle: String,
    val novelCover: String,
    val chapterSlug: String,
    val chapterTitle: String,
    val chapterNumber: String? = null,
    val source: String = "novelfire",
    val status: DownloadStatus = DownloadStatus.IDLE,
    val progress: Float = 0f,
    val error: String? = null
)
