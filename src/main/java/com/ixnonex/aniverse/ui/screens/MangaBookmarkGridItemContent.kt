package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaBookmarkGridItemContent(
    private val items: List<MangaBookmarkItem>,
    private val vm: MainViewModel,
    private val onMangaClick: (Long) -> Unit,
    private val onReadManga: (Long, Int) -> Unit
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        MangaBookmarkGridCard(
            item = item,
            onClick = {
                if (item.isOffline) {
                    onReadManga(item.mangaId, item.lastReadChapter ?: 1)
                } else {
                    // Online bookmarks open the detail page.
                    onMangaClick(item.mangaId)
                }
            },
            onInfoClick = {
                onMangaClick(item.mangaId)
            },
            onRemove = {
                vm.removeMangaBookmark(item.mangaId)
            }
        )
    }
}
