package com.ixnonex.aniverse.data.decorations

import androidx.compose.ui.graphics.Color

/**
 * Look of a profile text effect: the effect style, its gradient colors,
 * the glow color and radius, the animation duration and a sample text.
 */
data class TextEffectTheme(
    val effectStyle: TextEffectStyle,
    val primaryColors: List<Color>,
    val glowColor: Color,
    val glowRadius: Float = 14f,
    val animationDurationMs: Int = 2200,
    val sampleSubtitle: String = "",
)
