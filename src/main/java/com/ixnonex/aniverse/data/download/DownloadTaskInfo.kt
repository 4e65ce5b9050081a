package com.ixnonex.aniverse.data.download

data class DownloadTaskInfo(
    val type: DownloadType,
    val itemId: String,        // Anime ID, novel slug, or manga ID
    val chapterId: String,     // Episode number, novel chapter slug, or manga chapter ID
    val title: String,         // Chapter/episode title
    val itemTitle: String = "",// Anime/novel/manga title
    val cover: String? = null,
    val status: DownloadStatus,
    val progress: Float,       // 0.0 – 1.0
    val downloadedCount: Int = 0,
    val totalCount: Int = 0,
    val speed: String = "",
    val error: String? = null,
    val providerId: String? = null,
    val audio: String? = null,
    val quality: String? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0
) {
    /**
     * Clamps first, so a progress of 1.2 shows as 100 and -0.1 as 0; 0.456 truncates to 45.
     */
    val percentage: Int get() = (progress.coerceIn(0f, 1f) * 100).toInt()
}
