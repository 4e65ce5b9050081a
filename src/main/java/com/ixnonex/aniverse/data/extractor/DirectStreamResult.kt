package com.ixnonex.aniverse.data.extractor

import com.ixnonex.aniverse.data.SkipInterval
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack

/**
 * A stream resolved by one of the direct extractors.
 */
data class DirectStreamResult(
    val serverId: String,
    val serverName: String,
    val streamUrl: String,
    val isHls: Boolean = true,
    val audio: String = "sub",
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrack> = emptyList(),
    val introSkip: SkipInterval? = null,
    val outroSkip: SkipInterval? = null,
    val isDirect: Boolean = true,
    val availableServers: List<StreamServerOption> = emptyList()
)
