/*
 * Maps an index to the key of the item at that position.
 */
package com.ixnonex.aniverse.ui.screens

private class GifGridKeyLookup(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
