/*
 * Describes one HLS segment: where to fetch it, its duration, and optional byte-range and key
 * data.
 */
package com.ixnonex.aniverse.data.download

/**
 * Byte-range and key fields stay null unless set.
 */
data class HlsSegment(
    val index: Int,
    val uri: String,
    val durationSec: Double,
    val byteRangeOffset: Long? = null,
    val byteRangeLength: Long? = null,
    val keyUri: String? = null,
    val keyIv: ByteArray? = null,
    val sequenceNumber: Long = 0,
    val isAudio: Boolean = false,
)
