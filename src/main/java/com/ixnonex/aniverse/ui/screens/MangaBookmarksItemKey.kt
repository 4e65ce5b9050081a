package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

// Maps an item index to the key of the item at that index.
class MangaBookmarksItemKey(
    private val key: (MangaBookmarkItem) -> Any?,
    private val items: List<MangaBookmarkItem>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
