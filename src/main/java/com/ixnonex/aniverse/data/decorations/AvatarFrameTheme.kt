/*
 * Groups the colours, a crest emoji and a border thickness for an avatar frame; only the thickness
 * has a default.
 */
package com.ixnonex.aniverse.data.decorations

import androidx.compose.ui.graphics.Color

data class AvatarFrameTheme(
    val outerGlowColor: Color,
    val rimColors: List<Color>,
    val innerBevelColor: Color,
    val specularHighlight: Color,
    val crestEmoji: String,
    val accentColor: Color,
    val borderThicknessDp: Float = 4.5f
)
