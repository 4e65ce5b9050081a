package com.ixnonex.aniverse.data.subtitles

/**
 * One subtitle file a stream offers: [label] is shown to the user, [language] is the language
 * name or code, [source] names the server or resolver it came from.
 */
data class SubtitleTrack(
    val id: String,
    val label: String,
    val language: String,
    val url: String,
    val isDefault: Boolean = false,
    val source: String = ""
)
