package com.ixnonex.aniverse.data.download

// ─── Downloaded Anime Info ────────────────────
data class DownloadedAnime(
    val animeId: Int,
    val title: String,
    val cover: String,
    val episodesCount: Int = 0,
    val totalSizeBytes: Long = 0,
    val lastDownloadedAt: Long = System.currentTimeMillis()
)
