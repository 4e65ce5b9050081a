/*
 * Immutable settings for one decorative butterfly; every field is a read-only val fixed at
 * construction.
 */
package com.ixnonex.aniverse.ui.components.decorations

import androidx.compose.ui.graphics.Color

internal class Butterfly(
    val initialX: Float,
    val initialY: Float,
    val scale: Float,
    val flapSpeed: Float,
    val pathRadiusX: Float,
    val pathRadiusY: Float,
    val speedAngle: Float,
    val color: Color,
)
