package com.ixnonex.aniverse.player

/** Glassmorphism immersive parameters. */
data class GlassBlurConfig(
    val overlayOpacity: Float = 0.85f,
    val glassBlurStrength: Float = 12f,
    val borderShineAlpha: Float = 0.3f,
    val controlGlowStrength: Float = 0.65f,
    val autoHideTimeoutSeconds: Int = 4
)
