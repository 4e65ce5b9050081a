/*
 * Bundles the chosen theme with motion, power-saving and refresh-rate preferences, each given a
 * default.
 */
package com.ixnonex.aniverse.ui.theme

data class ThemeSettings(
    val theme: AnimeTheme = AnimeTheme.ZENKAI_CRIMSON,
    val isReducedMotionEnabled: Boolean = false,
    val isPowerSavingEnabled: Boolean = false,
    val preferredRefreshRate: Int = 90
)
