/*
 * Maps a bookmark index to its content type, widening the String result to Any for lazy list APIs.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

private class ProfileMangaContentType(
    private val contentType: (MangaBookmarkItem) -> String?,
    private val items: List<MangaBookmarkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
