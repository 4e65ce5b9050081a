/*
 * Enumerates five seekbar looks, each carrying a short title and a one-sentence description of its
 * appearance.
 */
package com.ixnonex.aniverse.player

/**
 * Both strings are fixed per constant, and ordinal order follows declaration, with GLOW_CAPSULE
 * first.
 */
enum class SeekbarStyle(val displayName: String, val description: String) {
    GLOW_CAPSULE("Glow Gradient Capsule", "Translucent progress bar with glowing white thumb"),
    MINIMAL_NEON("Minimalist Neon Line", "Sleek razor-thin laser line with subtle pulse glow"),
    CHUNKY_GLASS("Chunky Frosted Glass", "Modern rounded glass rail with high-contrast indicator"),
    CYBER_SEGMENTS("Cyber Segmented Bar", "Tactile futuristic segment markers with chapter ticks"),
    WAVE_ENERGY("Fluid Wave Track", "Smooth flowing dual-tone wave track with liquid shimmer")
}
