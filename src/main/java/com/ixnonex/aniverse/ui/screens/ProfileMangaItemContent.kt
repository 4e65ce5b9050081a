/*
 * Renders one manga bookmark card for each lazy list index, and a click runs a manga search by the
 * item's title, then passes its id to the optional callback.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class ProfileMangaItemContent(
    private val items: List<MangaBookmarkItem>,
    private val vm: MainViewModel,
    private val onMangaClick: ((String) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ProfileMangaCard(
            item = item,
            onClick = { vm.searchManga(item.title); onMangaClick?.invoke(item.mangaId) },
        )
    }
}
