package com.ixnonex.aniverse.player

/**
 * Visual styles for the play button in the HUD overlay.
 */
enum class PlayIconStyle(val displayName: String) {
    /**
     * displayName is the user-facing label. DEFAULT is listed first, so its ordinal is zero.
     */
    DEFAULT("Standard Minimal"),
    CIRCLE_RING("Circle Glass Disc"),
    NEON_BOX("Neon Rounded Box"),
    CYBER_DIAMOND("Cyber Diamond"),
    SHONEN_AURA("Zenkai Aura Ring")
}
