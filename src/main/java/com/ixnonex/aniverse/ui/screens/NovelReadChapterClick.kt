/*
 * Click handler that opens a chapter by passing the novel slug and chapter slug to the read
 * callback.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelChapter

internal class NovelReadChapterClick(
        private val onReadChapter: (String, String) -> Unit,
        private val novelSlug: String,
        private val ch: NovelChapter,
) : Function0<Unit> {
    override fun invoke() {
        onReadChapter(novelSlug, ch.slug)
    }
}
