package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaCard

// Maps an item index to the key of the item at that index.
class MangaSearchResultsItemKey(
    private val key: (MangaCard) -> Any?,
    private val items: List<MangaCard>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
