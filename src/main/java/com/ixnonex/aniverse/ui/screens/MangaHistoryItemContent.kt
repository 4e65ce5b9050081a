/*
 * Renders one manga history row of a lazy list by index: the entry is looked up in items, and the
 * row's play, card-click and delete callbacks get action objects built from it, with the view
 * model passed only to the delete action.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.ui.components.MangaHistoryListItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaHistoryItemContent(
    private val items: List<MangaHistoryItem>,
    private val onReadManga: (String, String) -> Unit,
    private val onMangaClick: (String) -> Unit,
    private val vm: MainViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MangaHistoryListItem(
            item = item,
            onPlay = MangaHistoryReadAction(onReadManga, item),
            onCardClick = MangaHistoryOpenAction(onMangaClick, item),
            onDelete = MangaHistoryRemoveAction(vm, item)
        )
    }
}
