/*
 * Click handler that asks the view model to remove a novel history entry, identified by its slug
 * alone.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class NovelHistoryRemoveAction(
    private val vm: MainViewModel,
    private val item: NovelHistoryItem
) : () -> Unit {
    override fun invoke() {
        vm.removeNovelHistory(item.slug)
    }
}
