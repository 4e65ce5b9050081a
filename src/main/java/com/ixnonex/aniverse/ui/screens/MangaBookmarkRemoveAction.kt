/*
 * Wraps a manga bookmark as a no-argument handler that asks the view model to remove that one
 * bookmark, matched by manga id, type, chapter and page index.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaBookmarkRemoveAction(
    private val vm: MainViewModel,
    private val item: MangaBookmarkItem
) : () -> Unit {
    override fun invoke() {
        vm.removeMangaBookmark(
            item.mangaId,
            item.bookmarkType,
            item.chapterId,
            item.pageIndex
        )
    }
}
