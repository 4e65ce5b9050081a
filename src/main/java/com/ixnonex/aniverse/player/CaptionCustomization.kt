/*
 * Holds caption text styling choices in one value type whose fields are all read-only, so changes
 * go through copy.
 */
package com.ixnonex.aniverse.player

import androidx.compose.ui.graphics.Color

data class CaptionCustomization(
    val fontSizeSp: Float = 18f,
    val textColor: Color = Color.White,
    val bgAlpha: Float = 0.55f,
    val textAlpha: Float = 1.0f,
    val hasShadow: Boolean = true,
    val isBold: Boolean = true,
    val hasStroke: Boolean = true,
    val strokeColor: Color = Color.Black,
    val strokeWidth: Float = 3f
)
