package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.novel.NovelReaderSettings

/**
 * Row content for the reader's paragraph list: draws the paragraph at [index] using the
 * reader's font, size, line height and text color, indented when the settings ask for it.
 */
internal class NovelParagraphItem(
    private val items: List<String>,
    private val settings: NovelReaderSettings,
    private val effectiveTextColor: Color
) {
    /**
     * Called once per visible row; scope is unused here, so the row takes no item-level modifiers.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val paragraph = items[index]
        // Indent is four literal spaces prepended to the text, not a paragraph style, so it scales
        // with font size.
        val displayText = if (settings.indentParagraphs) "    $paragraph" else paragraph
        // Line height is a multiple of font size, e.g. 16 sp at 1.5 gives 24 sp.
        Text(
            text = displayText,
            fontSize = settings.fontSize.sp,
            fontFamily = settings.fontFamily.fontFamily,
            color = effectiveTextColor,
            lineHeight = (settings.fontSize * settings.lineHeight).sp,
            textAlign = TextAlign.Start
        )
    }
}
