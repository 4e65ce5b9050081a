/*
 * Maps a list position to the key computed from the item stored at that position.
 */
package com.ixnonex.aniverse.ui.screens

class WatchlistKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
