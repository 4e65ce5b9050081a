package com.ixnonex.aniverse.data.download

/**
 * Representa un track de audio extraído de una playlist HLS.
 */
data class HlsAudioTrackInfo(
    val index: Int,
    val name: String,
    val groupId: String,
    val language: String?,
    val isDefault: Boolean,
    val mediaInfo: HlsMediaInfo,
)
