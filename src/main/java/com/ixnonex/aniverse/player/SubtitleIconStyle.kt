/*
 * Defines three subtitle-icon choices, each with a readable display label.
 */
package com.ixnonex.aniverse.player

enum class SubtitleIconStyle(val displayName: String) {
    CLOSED_CAPTION("CC Box"),
    SUBTITLE_LINES("Subtitle Lines"),
    DIALOGUE_BUBBLE("Speech Bubble")
}
