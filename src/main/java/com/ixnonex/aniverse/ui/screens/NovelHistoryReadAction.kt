/*
 * Click handler that resumes a novel history entry by passing its slug and last chapter slug to
 * the reader.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelHistoryItem

internal class NovelHistoryReadAction(
    private val onReadNovel: (String, String) -> Unit,
    private val item: NovelHistoryItem
) : () -> Unit {
    override fun invoke() {
        onReadNovel(item.slug, item.lastChapterSlug)
    }
}
