/*
 * Pairs each reader font option with a display label and a Compose FontFamily; DEFAULT uses the
 * Compose default family.
 */
package com.ixnonex.aniverse.data.novel

import androidx.compose.ui.text.font.FontFamily

enum class NovelFontFamily(val displayName: String, val fontFamily: FontFamily) {
    SERIF("Serif", FontFamily.Serif),
    SANS("Sans-Serif", FontFamily.SansSerif),
    MONO("Monospace", FontFamily.Monospace),
    DEFAULT("Default", FontFamily.Default)
}
