package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaCard

// Maps an item index to the content type of the item at that index.
class MangaHorizontalRailContentType(
    private val contentType: (MangaCard) -> Any?,
    private val items: List<MangaCard>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
