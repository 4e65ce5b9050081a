/*
 * Bundles reader display options; every field has a default, so NovelReaderSettings() yields 17f
 * font size, 1.75f line height and full brightness.
 */
package com.ixnonex.aniverse.data.novel

/**
 * A single option changes through copy(), which keeps all other settings as they were.
 */
data class NovelReaderSettings(
    val fontSize: Float = 17f,
    val fontFamily: NovelFontFamily = NovelFontFamily.SERIF,
    val lineHeight: Float = 1.75f,
    val theme: NovelReaderTheme = NovelReaderTheme.OLED_BLACK,
    val pageStyle: NovelPageStyle = NovelPageStyle.PLAIN,
    val customTextColor: NovelTextColor = NovelTextColor.DEFAULT,
    val brightness: Float = 1.0f,
    val isContinuousScroll: Boolean = true,
    val indentParagraphs: Boolean = true
)
