/*
 * Groups the immutable values for one petal, covering position, size, motion, rotation, alpha and
 * color, into a single data class.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PetalParticle(
    val relX: Float, val relY: Float, val size: Float, val speed: Float,
    val swayAmp: Float, val swayFreq: Float, val rotationStart: Float,
    val rotSpeed: Float, val alpha: Float, val color: Color
)
