/*
 * Gives each chunk index no content type, but reads the chunk first, so an out-of-range index
 * throws.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime

private class HomeScreenItemsIndexedContentType(
    private val items: List<List<Anime>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
