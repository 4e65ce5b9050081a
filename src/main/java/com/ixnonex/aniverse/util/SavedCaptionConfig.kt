/*
 * Holds caption style settings with defaults, and exposes both ARGB colors as unsigned 32-bit Long
 * values.
 */
package com.ixnonex.aniverse.util

data class SavedCaptionConfig(
    val fontSizeSp: Float = 18f,
    val textColorArgb: Int = 0xFFFFFFFF.toInt(),
    val bgAlpha: Float = 0.55f,
    val hasShadow: Boolean = true,
    val isBold: Boolean = true,
    val hasStroke: Boolean = true,
    val strokeColorArgb: Int = 0xFF000000.toInt(),
    val strokeWidth: Float = 3f
) {
    /**
     * Masking stops sign extension: opaque white, -1 as Int, becomes 0xFFFFFFFF.
     */
    val textColorLong: Long get() = textColorArgb.toLong() and 0xFFFFFFFFL
    val strokeColorLong: Long get() = strokeColorArgb.toLong() and 0xFFFFFFFFL
}
