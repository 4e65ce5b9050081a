package com.ixnonex.aniverse.data.download

/**
 * Información de medios de una playlist HLS.
 */
data class HlsMediaInfo(
    val isMaster: Boolean,
    val targetUrl: String,
    val initSegmentUri: String? = null,
    val isFragmentedMp4: Boolean = false,
    val segments: List<HlsSegment> = emptyList(),
    val isEncrypted: Boolean = false,
    val totalDurationSec: Double = 0.0,
    val audioTracks: List<HlsAudioTrackInfo> = emptyList(),
)
