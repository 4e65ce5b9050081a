package com.ixnonex.aniverse.player

import androidx.compose.ui.graphics.Color

/** Accent colour of the player controls, stored by name in CinePlayerCustomizationSettings. */
enum class PlayerAccentColor(val color: Color) {
    PURE_WHITE(Color.White)
}
