/*
 * Turns a manga bookmark into a no-argument click handler that opens the reader at the bookmarked
 * chapter when it can, and otherwise falls back to the series page.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaBookmarkOpenAction(
    private val item: MangaBookmarkItem,
    private val vm: MainViewModel,
    private val onMangaClick: (String) -> Unit,
    private val onReadManga: (String, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Chapter and page bookmarks with a chapter open the reader; everything else opens the series
        if (item.bookmarkType != MangaBookmarkType.SERIES && !item.chapterId.isNullOrBlank()) {
            onReadManga(item.mangaId, item.chapterId)
        } else {
            // The fallback runs a search by the bookmark's title first, then hands the manga id to
            // the series callback.
            vm.searchManga(item.title)
            onMangaClick(item.mangaId)
        }
    }
}
