/*
 * Defines eight fixed themes, each giving a display title, a source label, a short description and
 * three preview colors for primary, secondary and background. Entries keep declaration order, so
 * each ordinal and the entries list follow the order below.
 */
package com.ixnonex.aniverse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All six properties are vals set per entry, so a preview color changes only by editing its entry
 * here.
 */
enum class AnimeTheme(
    val title: String,
    val anime: String,
    val description: String,
    val previewPrimary: Color,
    val previewSecondary: Color,
    val previewBg: Color
) {
    /**
     * Declared first, so it has ordinal 0 and heads the entries list.
     */
    ZENKAI_CRIMSON(
        title = "Zenkai Crimson",
        anime = "Zenkai Blood",
        description = "Blood Red Katana & Obsidian Flow",
        previewPrimary = Color(0xFFFF1E27),
        previewSecondary = Color(0xFF8A0303),
        previewBg = Color(0xFF080204)
    ),
    /**
     * Shares its anime label with SUKUNA_MALEVOLENT, so anime alone cannot identify a single
     * theme.
     */
    GOJO_LIMITLESS(
        title = "Gojo Limitless",
        anime = "Jujutsu Kaisen",
        description = "Infinity Cyan & Hollow Purple Cursed Energy",
        previewPrimary = Color(0xFF38BDF8),
        previewSecondary = Color(0xFFA855F7),
        previewBg = Color(0xFF040711)
    ),
    SUKUNA_MALEVOLENT(
        title = "Sukuna Malevolent",
        anime = "Jujutsu Kaisen",
        description = "Malevolent Shrine Crimson & Cleave Fire",
        previewPrimary = Color(0xFFEF4444),
        previewSecondary = Color(0xFFF97316),
        previewBg = Color(0xFF0A0406)
    ),
    SHADOW_MONARCH(
        title = "Shadow Monarch",
        anime = "Solo Leveling",
        description = "Arise Abyssal Obsidian & Electric Violet",
        previewPrimary = Color(0xFF8B5CF6),
        previewSecondary = Color(0xFF3B82F6),
        previewBg = Color(0xFF06050D)
    ),
    SUN_BREATHING(
        title = "Sun Breathing",
        anime = "Demon Slayer",
        description = "Hinokami Kagura Solar Gold & Nichirin Flame",
        previewPrimary = Color(0xFFF59E0B),
        previewSecondary = Color(0xFFFB923C),
        previewBg = Color(0xFF0D0604)
    ),
    /**
     * Its title, Edgerunners, differs from the constant name, so title and name are not
     * interchangeable.
     */
    CYBERPUNK_EDGERUNNERS(
        title = "Edgerunners",
        anime = "Cyberpunk 2077",
        description = "Sandevistan Neon Yellow & Chrome Cyan",
        previewPrimary = Color(0xFFFACC15),
        previewSecondary = Color(0xFF06B6D4),
        previewBg = Color(0xFF05080E)
    ),
    SURVEY_CORPS(
        title = "Survey Corps",
        anime = "Attack on Titan",
        description = "Scout Wings Emerald & Titan ODM Bronze",
        previewPrimary = Color(0xFF10B981),
        previewSecondary = Color(0xFFD97706),
        previewBg = Color(0xFF050B08)
    ),
    /**
     * Declared last with ordinal 7; an entry appended after it would take ordinal 8.
     */
    OLED_STEALTH(
        title = "OLED Stealth",
        anime = "Minimalist",
        description = "Absolute Pitch Black & Frosted Silver Quartz",
        previewPrimary = Color(0xFFE2E8F0),
        previewSecondary = Color(0xFF94A3B8),
        previewBg = Color(0xFF000000)
    )
}
