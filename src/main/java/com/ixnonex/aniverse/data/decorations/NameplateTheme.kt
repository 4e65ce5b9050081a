/*
 * Every field has a default, so NameplateTheme() alone is valid; the border and glow default to
 * the same colour.
 */
package com.ixnonex.aniverse.data.decorations

import androidx.compose.ui.graphics.Color

data class NameplateTheme(
    val bgStart: Color = Color(0xFF141721),
    val bgEnd: Color = Color(0xFF090A0F),
    val borderColor: Color = Color(0xFF3B82F6),
    val glowColor: Color = Color(0xFF3B82F6),
    val crest: String = "\u2728", // Custom emoji
    val textColor: Color = Color.White
)
