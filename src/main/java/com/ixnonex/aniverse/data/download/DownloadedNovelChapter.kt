package com.ixnonex.aniverse.data.download

/**
 * Representa un capítulo de una novela que ha sido descargado.
 */
data class DownloadedNovelChapter(
    val novelSlug: String,
    val chapterSlug: String,
    val title: String,
    val number: String? = null,
    val downloadedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long = 0L,
)
