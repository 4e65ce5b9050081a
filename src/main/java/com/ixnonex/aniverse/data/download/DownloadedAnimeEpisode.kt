/*
 * Describes one downloaded anime episode, keyed by anime id and episode number.
 */
package com.ixnonex.aniverse.data.download

data class DownloadedAnimeEpisode(
    val animeId: Int,
    val episode: Int,
    val episodeTitle: String? = null,
    val animeTitle: String = "",
    val animeCover: String = "",
    val providerId: String = "",
    val providerName: String = "",
    val filePath: String,
    val localUri: String = filePath,
    val sizeBytes: Long = 0,
    val downloadedAt: Long = System.currentTimeMillis()
)
