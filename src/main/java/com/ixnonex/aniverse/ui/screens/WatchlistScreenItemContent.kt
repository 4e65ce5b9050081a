/*
 * Renders one history row in a lazy list: the element at index i is cast to NovelHistoryItem and
 * handed to NovelHistoryListItem together with three callbacks that read, open or remove that
 * item.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.ui.components.NovelHistoryListItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

/** Composable item factory: emits a NovelHistoryListItem for the given index. */
class WatchlistScreenItemContent(
    private val items: List<Any?>,
    private val onReadNovel: (String, String) -> Unit,
    private val onNovelClick: (String) -> Unit,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        @Suppress("UNCHECKED_CAST")
        val item = items[i] as NovelHistoryItem
        // Each action is remembered and keyed on its callback and the item, so the row reuses the
        // same action objects until one of them changes.
        NovelHistoryListItem(
            item,
            remember(onReadNovel, item) { NovelHistoryReadAction(onReadNovel, item) },
            remember(onNovelClick, item) { NovelHistoryOpenAction(onNovelClick, item) },
            remember(vm, item) { NovelHistoryRemoveAction(vm, item) },
        )
    }
}
