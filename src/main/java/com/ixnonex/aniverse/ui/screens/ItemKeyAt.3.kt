/*
 * Maps a list index to the key computed for that list item.
 */
package com.ixnonex.aniverse.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
