/*
 * Renders one watch history row of a lazy list by index: onPlay and onAnimeClick are each wrapped
 * with the looked-up item into the play and card-click actions, while delete gets an action built
 * from the view model and the item.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.ui.components.HistoryListItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class WatchHistoryItemContent(
    private val items: List<WatchHistoryItem>,
    private val onPlay: (Int, Int) -> Unit,
    private val onAnimeClick: (Int) -> Unit,
    private val vm: MainViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the list's item count must match this list.
        val item = items[index]
        HistoryListItem(
            item = item,
            onPlay = WatchHistoryPlayAction(onPlay, item),
            onCardClick = WatchHistoryAnimeClickAction(onAnimeClick, item),
            onDelete = WatchHistoryRemoveAction(vm, item)
        )
    }
}
