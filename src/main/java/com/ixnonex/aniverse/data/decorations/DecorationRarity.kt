/*
 * Lists five rarity levels, each with a display label and one ARGB value given twice: as a Color
 * and as a raw Long.
 */
package com.ixnonex.aniverse.data.decorations

import androidx.compose.ui.graphics.Color

enum class DecorationRarity(val label: String, val color: Color, val badgeHex: Long) {
    COMMON("Common", Color(0xFF94A3B8), 0xFF94A3B8),
    RARE("Rare", Color(0xFF3B82F6), 0xFF3B82F6),
    EPIC("Epic", Color(0xFF8B5CF6), 0xFF8B5CF6),
    LEGENDARY("Legendary", Color(0xFFF59E0B), 0xFFF59E0B),
    ZENKAI_MAX("Zenkai Mythic", Color(0xFFE11D48), 0xFFE11D48)
}
