package com.ixnonex.aniverse.data

/**
 * One parsed subtitle line.
 */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
