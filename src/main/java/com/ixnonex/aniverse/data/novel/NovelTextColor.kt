/*
 * Offers fixed text color choices for the reader as pairs of a display label and a Compose color.
 */
package com.ixnonex.aniverse.data.novel

import androidx.compose.ui.graphics.Color

enum class NovelTextColor(val displayName: String, val color: Color) {
    /**
     * Color.Unspecified holds no concrete color, matching the Theme Default label.
     */
    DEFAULT("Theme Default", Color.Unspecified),
    DEEP_CHARCOAL("Charcoal Black", Color(0xFF181818)),
    ANTIQUE_ESPRESSO("Espresso Brown", Color(0xFF2B1D14)),
    FOUNTAIN_NAVY("Fountain Navy", Color(0xFF14243B)),
    VINTAGE_SEPIA("Sepia Ink", Color(0xFF423223)),
    CREAM_WHITE("Cream White", Color(0xFFF2ECE1)),
    GOLDEN_AMBER("Golden Amber", Color(0xFFE6BA72))
}
