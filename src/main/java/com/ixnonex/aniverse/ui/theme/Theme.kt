/*
 * Defines the app's fixed dark palette, translucent glass colors, gradient brushes and corner
 * shapes as top-level values, and wraps content in a Material 3 theme. AniverseTheme first
 * replaces LocalDensity with one scaled to the screen width. It then applies MaterialTheme with a
 * dark color scheme built from some of these colors, so every dp and sp size inside the content is
 * resized by the same factor. Only some colors are mapped into the color scheme; the rest, along
 * with the brushes and shapes, stay plain values outside MaterialTheme.
 */
package com.ixnonex.aniverse.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

val OttBg                    = Color(0xFF040406)
val OttSurface               = Color(0x12FFFFFF)
val OttSurfaceElevated       = Color(0x1EFFFFFF)
val OttSurfaceBorder         = Color(0x24FFFFFF)
val OttCardGlass             = Color(0x14FFFFFF)

val OttPrimary               = Color(0xFFFFFFFF)
val OttPrimaryGlow           = Color(0xFFE2E4EB)

val OttSecondary             = Color(0xFFD0D4E0)
val OttAccentGold            = Color(0xFFFFD700)

val OttDarkPill              = Color(0xFF101116)

val OttTextPrimary           = Color(0xFFFFFFFF)
val OttTextSecondary         = Color(0xFFA0A4B2)
val OttTextMuted             = Color(0xFF6B6E7E)

val OttSkeletonDark          = Color(0x10FFFFFF)
val OttSkeletonHighlight     = Color(0x26FFFFFF)

val OttBloodPrimary          = Color(0xFFFF1E27)
val OttBloodDark             = Color(0xFF8A0303)
val OttBloodBg               = Color(0xFF080204)
val OttBloodSurface          = Color(0xFF160508)
val OttBloodBorder           = Color(0x50FF1E27)

/**
 * OttAccentRed and OttAccent hold the same color value as OttBloodPrimary, so changing
 * OttBloodPrimary changes all three.
 */
val OttAccentRed             = OttBloodPrimary
val OttAccent                = OttAccentRed

val OttGlassIconBg           = Color(0x1EFFFFFF)
val OttGlassIconBorder       = Color(0x33FFFFFF)

val OttWhiteGradient = Brush.horizontalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFD4D8E2)))
val OttLiquidPillGradient = Brush.horizontalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE8EAF0)))
val OttBloodGradient = Brush.horizontalGradient(listOf(Color(0xFF8A0303), Color(0xFFFF1E27), Color(0xFFC4121A)))
/**
 * With no start or end given, linearGradient runs from the top-left to the bottom-right of the
 * drawn area and spreads the six colors evenly along it.
 */
val OttBloodFlowGradient = Brush.linearGradient(
    colors = listOf(Color(0xFF8A0303), Color(0xFFFF1E27), Color(0xFFC4121A),
        Color(0xFF5A0207), Color(0xFFFF2A32), Color(0xFF8A0303))
)

val OttGlassGradient = Brush.verticalGradient(listOf(Color(0x20FFFFFF), Color(0x0AFFFFFF)))

/**
 * The explicit stops reuse OttBg's RGB with rising alpha and end on OttBg itself, so content under
 * this brush fades into the page background.
 */
val OttHeroGradient  = Brush.verticalGradient(
    0f to Color.Transparent,
    0.4f to Color(0x40040406),
    0.8f to Color(0xDD040406),
    1f to OttBg
)
val OttCardBottomGradient = Brush.verticalGradient(
    0f to Color.Transparent, 0.5f to Color(0x80040406), 1f to Color(0xF5040406)
)

val OttCardShape  = RoundedCornerShape(16.dp)
val OttDialogShape = RoundedCornerShape(22.dp)
val OttPillShape  = RoundedCornerShape(28.dp)
val OttButtonShape = RoundedCornerShape(14.dp)

/**
 * Slots not named here keep darkColorScheme's defaults; surface is given as a literal rather than
 * one of the values above.
 */
private val OttDarkColorScheme = darkColorScheme(
    primary                = OttPrimary,
    onPrimary              = Color.Black,
    secondary              = OttSecondary,
    onSecondary            = Color.Black,
    background             = OttBg,
    onBackground           = OttTextPrimary,
    surface                = Color(0xFF0C0D12),
    onSurface              = OttTextPrimary,
    surfaceVariant         = OttSurfaceElevated,
    onSurfaceVariant       = OttTextSecondary,
    outline                = OttSurfaceBorder
)

@Composable
fun AniverseTheme(content: @Composable () -> Unit) {
    // The width comes from the configuration, not from the overridden density, so the scale factor
    // is never fed back into its own calculation.
    val config  = LocalConfiguration.current
    val density = LocalDensity.current
    // Scale density relative to a 390dp reference screen width
    val scale = if (config.screenWidthDp > 0) {
        (config.screenWidthDp / 390f).coerceIn(0.85f, 1.15f)
    } else 1f
    // fontScale is fixed at 1, so the system font size setting is dropped and sp text scales only
    // by the width factor. For example, a 360dp screen gives 360/390 ≈ 0.92 of the original
    // density, 320dp (0.82) is raised to 0.85, 480dp (1.23) is capped at 1.15, and a reported
    // width of 0 keeps 1.
    val adaptedDensity = Density(density = density.density * scale, fontScale = 1f)

    // The density is provided outside MaterialTheme, so the theme and all content below it measure
    // with the scaled value.
    CompositionLocalProvider(LocalDensity provides adaptedDensity) {
        MaterialTheme(
            colorScheme = OttDarkColorScheme,
            typography   = ZenkaiAppTypography,
            content      = content
        )
    }
}
