/*
 * Read-only settings for one decorative star, its position given as xRatio and yRatio.
 */
package com.ixnonex.aniverse.ui.components.decorations

import androidx.compose.ui.graphics.Color

internal class Star(
    val xRatio: Float,
    val yRatio: Float,
    val radius: Float,
    val pulseFreq: Float,
    val driftSpeed: Float,
    val color: Color,
)
