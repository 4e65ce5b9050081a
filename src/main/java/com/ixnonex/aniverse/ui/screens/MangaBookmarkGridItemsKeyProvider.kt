/*
 * Gives the key for an index by passing items[index] to the element-based key function.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

internal class MangaBookmarkGridItemsKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<MangaBookmarkItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
