/*
 * Click action that reports only the novel item's slug to the click callback.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelItem

private class NovelHomeScreenNovelClickAction(
    private val onNovelClick: (String) -> Unit,
    private val item: NovelItem,
) : () -> Unit {
    override fun invoke() {
        onNovelClick(item.slug)
    }
}
