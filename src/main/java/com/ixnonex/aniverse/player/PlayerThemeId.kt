package com.ixnonex.aniverse.player

/** Colour themes of the player; PlayerThemePalette.fromId resolves each one. */
enum class PlayerThemeId {
    ZENKAI_DEFAULT
}
