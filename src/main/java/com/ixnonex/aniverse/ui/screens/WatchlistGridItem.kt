package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.ui.components.WatchlistGridCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

class WatchlistGridItem(private val items: List<WatchlistItem>, private val onAnimeClick: (WatchlistItem) -> Unit, private val vm: MainViewModel, private val statusDialogItem: MutableState<WatchlistItem?>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Every callback captures this item. Clicks act on the entry this card shows, and progress
        // and removal go by its anime id.
        WatchlistGridCard(item, { onAnimeClick(item) }, { statusDialogItem.value = item }, { vm.incrementWatchlistProgress(item.animeId) }, { vm.removeFromWatchlist(item.animeId) })
    }
}
