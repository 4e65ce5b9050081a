/*
 * Defines the reader's fixed color palettes as enum constants, each bundling a display label with
 * background, body text, secondary, accent and line colors, so one selected constant supplies
 * every color a reader screen needs. All colors are Compose Color values built from 32-bit ARGB
 * hex literals.
 */
package com.ixnonex.aniverse.data.novel

import androidx.compose.ui.graphics.Color

/**
 * lineOrCrackColor is the only optional property; its default Color(0x20888888) is a gray whose
 * leading 0x20 byte gives alpha 32/255, about 13 percent opacity.
 */
enum class NovelReaderTheme(
    val displayName: String,
    val backgroundColor: Color,
    val textColor: Color,
    val secondaryColor: Color,
    val accentColor: Color,
    val lineOrCrackColor: Color = Color(0x20888888)
) {
    /**
     * The first three entries pair a light background with dark text, and each sets its own
     * translucent line color tinted to its palette.
     */
    PARCHMENT_CREAM(
        displayName = "Cream Parchment",
        backgroundColor = Color(0xFFF7F3E8),
        textColor = Color(0xFF231F20),
        secondaryColor = Color(0xFF7D7565),
        accentColor = Color(0xFFB8281E),
        lineOrCrackColor = Color(0x358D7B68)
    ),
    ANTIQUE_PAPYRUS(
        displayName = "Aged Papyrus",
        backgroundColor = Color(0xFFEFE2C6),
        textColor = Color(0xFF281E15),
        secondaryColor = Color(0xFF806B52),
        accentColor = Color(0xFF9E2A2B),
        lineOrCrackColor = Color(0x556B5338)
    ),
    LINED_NOTEBOOK(
        displayName = "Lined Journal",
        backgroundColor = Color(0xFFFBFBF9),
        textColor = Color(0xFF162544),
        secondaryColor = Color(0xFF6B7280),
        accentColor = Color(0xFFDC2626),
        lineOrCrackColor = Color(0x353B82F6)
    ),
    /**
     * From here on the entries pair a dark background with light text, and their line colors are
     * white at low alpha, falling from 0x25 here to 0x15 in OLED_BLACK.
     */
    WARM_SEPIA(
        displayName = "Warm Sepia",
        backgroundColor = Color(0xFF1E1A16),
        textColor = Color(0xFFEADBC8),
        secondaryColor = Color(0xFF9E8E7D),
        accentColor = Color(0xFFE5A95D),
        lineOrCrackColor = Color(0x25FFFFFF)
    ),
    SLATE_CHARCOAL(
        displayName = "Slate Charcoal",
        backgroundColor = Color(0xFF141721),
        textColor = Color(0xFFE0E6F0),
        secondaryColor = Color(0xFF7E899D),
        accentColor = Color(0xFF6366F1),
        lineOrCrackColor = Color(0x20FFFFFF)
    ),
    CYBER_DARK(
        displayName = "Cyber Dark",
        backgroundColor = Color(0xFF0A0D14),
        textColor = Color(0xFFEDEFF7),
        secondaryColor = Color(0xFF828A9E),
        accentColor = Color(0xFFFF3B49),
        lineOrCrackColor = Color(0x1AFFFFFF)
    ),
    /**
     * A pure black background, 0xFF000000, paired with the lowest line alpha of all the entries.
     */
    OLED_BLACK(
        displayName = "OLED Black",
        backgroundColor = Color(0xFF000000),
        textColor = Color(0xFFE2E4EB),
        secondaryColor = Color(0xFF8B92A4),
        accentColor = Color(0xFFFF1E27),
        lineOrCrackColor = Color(0x15FFFFFF)
    )
}
