/*
 * Click handler that asks the view model to remove a manga history entry, identified by its manga
 * id alone with no chapter.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class MangaHistoryRemoveAction(
    private val vm: MainViewModel,
    private val item: MangaHistoryItem
) : () -> Unit {
    override fun invoke() {
        vm.removeMangaHistory(item.mangaId)
    }
}
