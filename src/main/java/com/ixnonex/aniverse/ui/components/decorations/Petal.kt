package com.ixnonex.aniverse.ui.components.decorations

import androidx.compose.ui.graphics.Color

// ── Particle classes ──────────────────────────────────────────────────────────
internal class Petal(
    val startXRatio: Float,
    val startYRatio: Float,
    val speedY: Float,
    val speedX: Float,
    val swayAmp: Float,
    val swayFreq: Float,
    val size: Float,
    val rotationSpeed: Float,
    val baseColor: Color,
)
