/*
 * Maps each AnimeTheme to a fixed set of colors and publishes the chosen theme, its colors and the
 * full settings to the composition. ThemeEngineProvider reads settings.theme, looks up its colors
 * through getThemeColors and provides all three locals together, so composables below can read
 * them without parameters. Outside any provider the locals fall back to GOJO_LIMITLESS values and
 * a default ThemeSettings. It sits alongside MaterialTheme and changes none of the Material
 * colors.
 */
package com.ixnonex.aniverse.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * compositionLocalOf tracks reads, so when a provided value changes, only the composables that
 * read it recompose.
 */
val LocalAnimeTheme = compositionLocalOf { AnimeTheme.GOJO_LIMITLESS }
val LocalThemeColors = compositionLocalOf<ThemeColors> { getThemeColors(AnimeTheme.GOJO_LIMITLESS) }
val LocalThemeSettings = compositionLocalOf { ThemeSettings() }

/**
 * The when lists every AnimeTheme entry with no else, so adding an entry fails to compile until it
 * gets a branch. Arguments follow ThemeColors' constructor order. In every theme but OLED_STEALTH,
 * the sixth and seventh arguments repeat the fourth color's RGB at lower alpha. In every theme,
 * the list starts and ends with the first color.
 */
fun getThemeColors(theme: AnimeTheme): ThemeColors = when (theme) {
    AnimeTheme.GOJO_LIMITLESS -> ThemeColors(
        Color(0xFF040711),
        Color(0xFF0A0F1D),
        Color(0xFF111827),
        Color(0xFF38BDF8),
        Color(0xFFA855F7),
        Color(0x6638BDF8),
        Color(0x3338BDF8),
        listOf(Color(0xFF040711), Color(0xFF0B1226), Color(0xFF040711))
    )
    AnimeTheme.SUKUNA_MALEVOLENT -> ThemeColors(
        Color(0xFF0A0406),
        Color(0xFF17090D),
        Color(0xFF240E14),
        Color(0xFFEF4444),
        Color(0xFFF97316),
        Color(0x66EF4444),
        Color(0x33EF4444),
        listOf(Color(0xFF0A0406), Color(0xFF1F090E), Color(0xFF0A0406))
    )
    // These literals copy OttBloodBg, OttBloodSurface, OttBloodPrimary and OttBloodDark from
    // Theme.kt instead of referencing them, so an edit to one does not reach the other.
    AnimeTheme.ZENKAI_CRIMSON -> ThemeColors(
        Color(0xFF080204),
        Color(0xFF160508),
        Color(0xFF26080E),
        Color(0xFFFF1E27),
        Color(0xFF8A0303),
        Color(0x66FF1E27),
        Color(0x40FF1E27),
        listOf(Color(0xFF080204), Color(0xFF2A060B), Color(0xFF080204))
    )
    AnimeTheme.SURVEY_CORPS -> ThemeColors(
        Color(0xFF050B08),
        Color(0xFF0C1712),
        Color(0xFF14261E),
        Color(0xFF10B981),
        Color(0xFFD97706),
        Color(0x6610B981),
        Color(0x3310B981),
        listOf(Color(0xFF050B08), Color(0xFF102118), Color(0xFF050B08))
    )
    AnimeTheme.OLED_STEALTH -> ThemeColors(
        Color(0xFF000000),
        Color(0xFF0B0B0C),
        Color(0xFF171719),
        Color(0xFFE2E8F0),
        Color(0xFF94A3B8),
        Color(0x40FFFFFF),
        Color(0x22FFFFFF),
        listOf(Color(0xFF000000), Color(0xFF08080A), Color(0xFF000000))
    )
    AnimeTheme.SHADOW_MONARCH -> ThemeColors(
        Color(0xFF06050D),
        Color(0xFF100D22),
        Color(0xFF191433),
        Color(0xFF8B5CF6),
        Color(0xFF3B82F6),
        Color(0x668B5CF6),
        Color(0x338B5CF6),
        listOf(Color(0xFF06050D), Color(0xFF15102D), Color(0xFF06050D))
    )
    AnimeTheme.SUN_BREATHING -> ThemeColors(
        Color(0xFF0D0604),
        Color(0xFF1C0D09),
        Color(0xFF2B140D),
        Color(0xFFF59E0B),
        Color(0xFFFB923C),
        Color(0x66F59E0B),
        Color(0x33F59E0B),
        listOf(Color(0xFF0D0604), Color(0xFF261109), Color(0xFF0D0604))
    )
    AnimeTheme.CYBERPUNK_EDGERUNNERS -> ThemeColors(
        Color(0xFF05080E),
        Color(0xFF0C131F),
        Color(0xFF141F33),
        Color(0xFFFACC15),
        Color(0xFF06B6D4),
        Color(0x66FACC15),
        Color(0x33FACC15),
        listOf(Color(0xFF05080E), Color(0xFF121D2F), Color(0xFF05080E))
    )
}

@Composable
fun ThemeEngineProvider(
    settings: ThemeSettings,
    content: @Composable () -> Unit
) {
    // The colors are looked up from settings.theme on each recomposition, so the provided colors
    // always match the provided theme.
    val colors = getThemeColors(settings.theme)
    CompositionLocalProvider(
        LocalAnimeTheme provides settings.theme,
        LocalThemeColors provides colors,
        LocalThemeSettings provides settings,
        content = content
    )
}
