package com.ixnonex.aniverse.ui.theme

// The lower-case names the screens and components import, for the tokens declared in Theme.kt,
// ZenkaiTypography.kt and ThemeEngine.kt. They live in their own file because each shares its JVM
// getter name with the declaration it stands for (ottBg and OttBg both compile to getOttBg()).

val ottBg = OttBg
val ottSurface = OttSurface
val ottSurfaceElevated = OttSurfaceElevated
val ottSurfaceBorder = OttSurfaceBorder
val ottPrimary = OttPrimary
val ottSecondary = OttSecondary
val ottAccent = OttAccent
val ottAccentGold = OttAccentGold
val ottTextPrimary = OttTextPrimary
val ottTextSecondary = OttTextSecondary
val ottTextMuted = OttTextMuted
val ottCardShape = OttCardShape
val ottPillShape = OttPillShape

val zenkaiFontFamily = ZenkaiFontFamily
val outfitFontFamily = OutfitFontFamily
val russoOneFontFamily = RussoOneFontFamily
val orbitronFontFamily = OrbitronFontFamily
val cinzelFontFamily = CinzelFontFamily
val kaushanFontFamily = KaushanFontFamily
val caveatFontFamily = CaveatFontFamily
val playfairFontFamily = PlayfairFontFamily
val pressStartFontFamily = PressStartFontFamily
val righteousFontFamily = RighteousFontFamily
val bangersFontFamily = BangersFontFamily

val localThemeColors = LocalThemeColors
val localThemeSettings = LocalThemeSettings
