package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaHistoryItem

// Maps an item index to the key of the item at that index.
class MangaContinueReadingItemKey(
    private val key: (MangaHistoryItem) -> Any?,
    private val items: List<MangaHistoryItem>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
