/*
 * Holds one palette of background, surface, accent and border colors plus gradient stops.
 */
package com.ixnonex.aniverse.ui.theme

import androidx.compose.ui.graphics.Color

data class ThemeColors(
    val bg: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val primary: Color,
    val secondary: Color,
    val accentGlow: Color,
    val borderGlow: Color,
    val gradient: List<Color>
)
