/*
 * Extension on DataStore's MutablePreferences that writes all eight caption-style values under the
 * UserPreferences keys; it changes only the receiver, so nothing persists unless it runs on the
 * preferences that DataStore edit hands its block.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveCaptionConfig(
    fontSizeSp: Float, textColorArgb: Int, bgAlpha: Float,
    hasShadow: Boolean, isBold: Boolean,
    hasStroke: Boolean, strokeColorArgb: Int, strokeWidth: Float,
) {
    this[UserPreferences.CAPTION_FONT_SIZE]     = fontSizeSp
    this[UserPreferences.CAPTION_TEXT_COLOR]    = textColorArgb
    this[UserPreferences.CAPTION_BG_ALPHA]      = bgAlpha
    this[UserPreferences.CAPTION_HAS_SHADOW]    = hasShadow
    this[UserPreferences.CAPTION_IS_BOLD]       = isBold
    this[UserPreferences.CAPTION_HAS_STROKE]    = hasStroke
    this[UserPreferences.CAPTION_STROKE_COLOR]  = strokeColorArgb
    this[UserPreferences.CAPTION_STROKE_WIDTH]  = strokeWidth
}
