/*
 * Click handler that runs a title search on the view model first, then opens the series screen for
 * the bookmark's manga id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaBookmarkSearchAction(
    private val vm: MainViewModel,
    private val item: MangaBookmarkItem,
    private val onMangaClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        vm.searchManga(item.title)
        onMangaClick(item.mangaId)
    }
}
