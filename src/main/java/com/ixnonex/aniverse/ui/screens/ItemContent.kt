package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem

/**
 * Renders one public watchlist card per index. A click hands that item to onAnimeClick.
 */
class ItemContent(
    private val items: List<CloudWatchlistItem>,
    private val onAnimeClick: (CloudWatchlistItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and the item, so a click never opens a stale item.
        val onClick = remember(onAnimeClick, item) { { onAnimeClick(item) } }
        PublicWatchlistCard(
            item = item,
            onClick = onClick
        )
    }
}
