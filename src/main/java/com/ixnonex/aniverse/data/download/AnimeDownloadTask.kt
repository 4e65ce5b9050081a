/*
 * Holds one episode download as an immutable value: anime and episode identity, chosen provider,
 * quality and audio, segment and byte counters, status, error and output path.
 */
package com.ixnonex.aniverse.data.download

/**
 * All fields are vals, so progress updates need the generated copy(); a task built from only the
 * required fields starts IDLE with zero counters and null error and path.
 */
data class AnimeDownloadTask(
    val animeId: Int,
    val animeTitle: String,
    val animeCover: String,
    val episode: Int,
    val episodeTitle: String? = null,
    val providerId: String,
    val providerName: String,
    val quality: String = "Auto HD",
    val audio: String = "SUB",
    val totalSegments: Int = 0,
    val downloadedSegments: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedFormatted: String = "",
    val status: DownloadStatus = DownloadStatus.IDLE,
    val progress: Float = 0f,
    val error: String? = null,
    val localFilePath: String? = null
)
