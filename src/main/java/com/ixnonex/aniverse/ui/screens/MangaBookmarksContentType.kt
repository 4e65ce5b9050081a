package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

// Maps an item index to the content type of the item at that index.
class MangaBookmarksContentType(
    private val contentType: (MangaBookmarkItem) -> Any?,
    private val items: List<MangaBookmarkItem>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
