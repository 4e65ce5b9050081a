/*
 * Click handler that opens the series screen for a manga history entry by passing its manga id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaHistoryItem

internal class MangaHistoryOpenAction(
    private val onMangaClick: (String) -> Unit,
    private val item: MangaHistoryItem
) : () -> Unit {
    override fun invoke() {
        onMangaClick(item.mangaId)
    }
}
