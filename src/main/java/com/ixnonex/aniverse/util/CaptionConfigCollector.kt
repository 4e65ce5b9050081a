/*
 * Builds a SavedCaptionConfig from each Preferences snapshot and forwards it downstream, filling
 * every unset caption key with a fixed default.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CaptionConfigCollector<T>(
    private val collector: FlowCollector<SavedCaptionConfig>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be Preferences; because T is unchecked, any other type fails this
        // cast at emit time.
        val preferences = value as Preferences
        // Keys are read independently, so if only a font size of 22f is stored, the config has 22f
        // with all other fields defaulted.
        val config = SavedCaptionConfig(
            fontSizeSp = preferences[UserPreferences.CAPTION_FONT_SIZE] ?: 18f,
            textColorArgb = preferences[UserPreferences.CAPTION_TEXT_COLOR] ?: android.graphics.Color.WHITE,
            bgAlpha = preferences[UserPreferences.CAPTION_BG_ALPHA] ?: 0.55f,
            hasShadow = preferences[UserPreferences.CAPTION_HAS_SHADOW] ?: true,
            isBold = preferences[UserPreferences.CAPTION_IS_BOLD] ?: true,
            hasStroke = preferences[UserPreferences.CAPTION_HAS_STROKE] ?: true,
            strokeColorArgb = preferences[UserPreferences.CAPTION_STROKE_COLOR] ?: android.graphics.Color.BLACK,
            strokeWidth = preferences[UserPreferences.CAPTION_STROKE_WIDTH] ?: 3f
        )
        collector.emit(config)
    }
}
