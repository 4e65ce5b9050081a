/*
 * Click action that passes only the history item's slug to the removal callback.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelHistoryItem

internal class NovelContinueReadingRowRemoveAction(
    private val onRemove: (String) -> Unit,
    private val item: NovelHistoryItem,
) : () -> Unit {
    override fun invoke() {
        onRemove(item.slug)
    }
}
