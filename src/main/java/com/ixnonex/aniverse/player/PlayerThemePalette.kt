/*
 * Holds the player's colour set as ARGB values with white-based defaults; the companion keeps one
 * CLEAN_ZENKAI instance built from those defaults, and fromId returns it without reading its
 * argument.
 */
package com.ixnonex.aniverse.player

import androidx.compose.ui.graphics.Color

data class PlayerThemePalette(
    val primary: Color = Color(0xFFFFFFFF),
    val secondary: Color = Color(0xFFCBD5E1),
    val accentGlow: Color = Color(0xD9FFFFFF),
    val surfaceGlass: Color = Color(0x18FFFFFF),
    val borderGlass: Color = Color(0x28FFFFFF),
    val backgroundOverlay: List<Color> = listOf(
        Color(0xD9000000), Color(0x20000000), Color(0xD9000000)
    )
) {
    companion object {
        // Only one palette exists, so every id resolves to it.
        @Suppress("UNUSED_PARAMETER")
        fun fromId(id: Any? = null): PlayerThemePalette = CLEAN_ZENKAI
        val CLEAN_ZENKAI = PlayerThemePalette()
    }
}
