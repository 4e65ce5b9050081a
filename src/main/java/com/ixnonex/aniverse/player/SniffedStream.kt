/*
 * Bundles a stream URL, an HLS flag, and optional headers and subtitle tracks, both defaulting to
 * empty.
 */
package com.ixnonex.aniverse.player

import com.ixnonex.aniverse.data.subtitles.SubtitleTrack

data class SniffedStream(
    val streamUrl: String,
    val isHls: Boolean,
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrack> = emptyList()
)
