/*
 * Defines font families backed by bundled font resources, plus a Material 3 typography scale. All
 * fifteen text styles use OutfitFontFamily, which is the platform sans-serif, so none of the
 * bundled families below are used by the scale built in this file. Sizes step down from 57sp for
 * display to 11sp for labels, and each style sets its own line height.
 */
package com.ixnonex.aniverse.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.R

/**
 * OutfitFontFamily is the same object as this one, so changing this value changes every text style
 * below in one place.
 */
val MainAppFontFamily = FontFamily.SansSerif
val OutfitFontFamily = MainAppFontFamily

/**
 * Each bundled family registers one file at Normal weight only, so any other weight requested from
 * it resolves against that single file.
 */
val ZenkaiFontFamily = FontFamily(
  Font(R.font.russo_one, FontWeight.Normal)
)

/**
 * This is an alias of the same FontFamily instance, not a second load of the resource.
 */
val RussoOneFontFamily = ZenkaiFontFamily

val OrbitronFontFamily = FontFamily(
  Font(R.font.orbitron, FontWeight.Normal)
)

val CinzelFontFamily = FontFamily(
  Font(R.font.cinzel_decorative, FontWeight.Normal)
)

val KaushanFontFamily = FontFamily(
  Font(R.font.kaushan_script, FontWeight.Normal)
)

val CaveatFontFamily = FontFamily(
  Font(R.font.caveat, FontWeight.Normal)
)

val PlayfairFontFamily = FontFamily(
  Font(R.font.playfair_display, FontWeight.Normal)
)

val PressStartFontFamily = FontFamily(
  Font(R.font.press_start_2p, FontWeight.Normal)
)

val RighteousFontFamily = FontFamily(
  Font(R.font.righteous, FontWeight.Normal)
)

val BangersFontFamily = FontFamily(
  Font(R.font.bangers, FontWeight.Normal)
)

/**
 * Only this style uses negative tracking, which tightens the largest text. Its 64sp line height
 * over 57sp gives a ratio of about 1.12.
 */
private val displayLarge = TextStyle(
  fontSize = 57.sp,
  fontWeight = FontWeight.Bold,
  fontFamily = OutfitFontFamily,
  letterSpacing = (-0.25).sp,
  lineHeight = 64.sp
)

private val displayMedium = TextStyle(
  fontSize = 45.sp,
  fontWeight = FontWeight.Bold,
  fontFamily = OutfitFontFamily,
  lineHeight = 52.sp
)

private val displaySmall = TextStyle(
  fontSize = 36.sp,
  fontWeight = FontWeight.Bold,
  fontFamily = OutfitFontFamily,
  lineHeight = 44.sp
)

private val headlineLarge = TextStyle(
  fontSize = 32.sp,
  fontWeight = FontWeight.Bold,
  fontFamily = OutfitFontFamily,
  lineHeight = 40.sp
)

private val headlineMedium = TextStyle(
  fontSize = 28.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = OutfitFontFamily,
  lineHeight = 36.sp
)

private val headlineSmall = TextStyle(
  fontSize = 24.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = OutfitFontFamily,
  lineHeight = 32.sp
)

private val titleLarge = TextStyle(
  fontSize = 22.sp,
  fontWeight = FontWeight.Bold,
  fontFamily = OutfitFontFamily,
  lineHeight = 28.sp
)

/**
 * This style shares its 16sp size and 24sp line height with bodyLarge. It differs only in weight
 * (SemiBold vs Normal) and spacing (0.15sp vs 0.5sp).
 */
private val titleMedium = TextStyle(
  fontSize = 16.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.15.sp,
  lineHeight = 24.sp
)

private val titleSmall = TextStyle(
  fontSize = 14.sp,
  fontWeight = FontWeight.Medium,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.1.sp,
  lineHeight = 20.sp
)

private val bodyLarge = TextStyle(
  fontSize = 16.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.5.sp,
  lineHeight = 24.sp
)

private val bodyMedium = TextStyle(
  fontSize = 14.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.25.sp,
  lineHeight = 20.sp
)

private val bodySmall = TextStyle(
  fontSize = 12.sp,
  fontWeight = FontWeight.Normal,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.4.sp,
  lineHeight = 16.sp
)

private val labelLarge = TextStyle(
  fontSize = 14.sp,
  fontWeight = FontWeight.SemiBold,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.1.sp,
  lineHeight = 20.sp
)

private val labelMedium = TextStyle(
  fontSize = 12.sp,
  fontWeight = FontWeight.Medium,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.5.sp,
  lineHeight = 16.sp
)

/**
 * This is the smallest size in the scale. It keeps the same 16sp line height as labelMedium, so it
 * gets extra leading.
 */
private val labelSmall = TextStyle(
  fontSize = 11.sp,
  fontWeight = FontWeight.Medium,
  fontFamily = OutfitFontFamily,
  letterSpacing = 0.5.sp,
  lineHeight = 16.sp
)

/**
 * Every slot is passed explicitly, so no Material default style leaks in. Any slot left out would
 * fall back to the library's own defaults.
 */
val ZenkaiAppTypography = Typography(
  displayLarge = displayLarge,
  displayMedium = displayMedium,
  displaySmall = displaySmall,
  headlineLarge = headlineLarge,
  headlineMedium = headlineMedium,
  headlineSmall = headlineSmall,
  titleLarge = titleLarge,
  titleMedium = titleMedium,
  titleSmall = titleSmall,
  bodyLarge = bodyLarge,
  bodyMedium = bodyMedium,
  bodySmall = bodySmall,
  labelLarge = labelLarge,
  labelMedium = labelMedium,
  labelSmall = labelSmall
)
