/*
 * Click handler that opens the novel screen for a history entry, passing only its slug.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelHistoryItem

internal class NovelHistoryOpenAction(
    private val onNovelClick: (String) -> Unit,
    private val item: NovelHistoryItem
) : () -> Unit {
    override fun invoke() {
        onNovelClick(item.slug)
    }
}
