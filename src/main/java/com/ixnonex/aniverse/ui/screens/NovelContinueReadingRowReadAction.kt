/*
 * Click action that passes the history item's slug and its last chapter slug, in that order, to
 * the read callback.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelHistoryItem

internal class NovelContinueReadingRowReadAction(
    private val onReadClick: (String, String) -> Unit,
    private val item: NovelHistoryItem,
) : () -> Unit {
    override fun invoke() {
        onReadClick(item.slug, item.lastChapterSlug)
    }
}
