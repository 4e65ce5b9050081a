/*
 * Pairs each center-control preset with a readable display name, separate from the constant's
 * identifier.
 */
package com.ixnonex.aniverse.player

/** Central Play/Control Layout presets. */
enum class CenterControlsLayout(val displayName: String) {
    STANDARD_5("Standard 5-Button Deck"),
    COMPACT_3("Compact 3-Button"),
    PLAY_ONLY("Play/Pause Only"),
    WIDE_SPACED("Wide Cinema Spaced")
}
