/*
 * Maps a list position to the content type of the item at that position; an out-of-range index
 * throws.
 */
package com.ixnonex.aniverse.ui.screens

class WatchlistContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
