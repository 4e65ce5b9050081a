/*
 * Renders one bookmark card of a lazy grid by index: the bookmark is looked up in items, and the
 * card's click, info and remove callbacks each get a fresh action object built from that item and
 * the view model.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.ui.components.MangaBookmarkGridCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaBookmarkGridItemContent(
    private val items: List<MangaBookmarkItem>,
    private val vm: MainViewModel,
    private val onMangaClick: (String) -> Unit,
    private val onReadManga: (String, String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must come from this same
        // list.
        val item = items[index]
        MangaBookmarkGridCard(
            item = item,
            // Chapter and page bookmarks open the reader; series bookmarks search and open the detail page.
            onClick = MangaBookmarkOpenAction(item, vm, onMangaClick, onReadManga),
            onInfoClick = MangaBookmarkSearchAction(vm, item, onMangaClick),
            onRemove = MangaBookmarkRemoveAction(vm, item)
        )
    }
}
