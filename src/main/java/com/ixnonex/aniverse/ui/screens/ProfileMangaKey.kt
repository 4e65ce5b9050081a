/*
 * Maps a bookmark index to the String key made for that item, typed as Any for lazy list keys.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

private class ProfileMangaKey(
    private val key: (MangaBookmarkItem) -> String,
    private val items: List<MangaBookmarkItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
