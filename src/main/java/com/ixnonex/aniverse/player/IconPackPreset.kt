/*
 * Lists six icon themes, each pairing a display name with a one-line description string.
 */
package com.ixnonex.aniverse.player

/**
 * Icon themes applied uniformly to the controls across the player HUD.
 */
enum class IconPackPreset(
    val displayName: String,
    val description: String
) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries, so MODERN_MINIMAL has
     * ordinal 0.
     */
    MODERN_MINIMAL(
        "Modern Minimal",
        "Clean rounded borderless controls"
    ),
    CYBER_NEON(
        "Cyber Neon Glow",
        "Laser outline controls"
    ),
    FROSTED_GLASS(
        "Frosted Glass Pill",
        "Subtle glass-backed buttons"
    ),
    ZENKAI_AURA(
        "Zenkai Aura Flare",
        "Glowing monochrome frame buttons"
    ),
    BLADE_SAMURAI(
        "Blade Sharp",
        "Angular crisp controls"
    ),
    RETRO_ARCADE(
        "Retro Arcade",
        "Boxy arcade controls"
    )
}
