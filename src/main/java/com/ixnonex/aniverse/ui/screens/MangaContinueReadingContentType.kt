package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaHistoryItem

// Maps an item index to the content type of the item at that index.
class MangaContinueReadingContentType(
    private val contentType: (MangaHistoryItem) -> Any?,
    private val items: List<MangaHistoryItem>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
