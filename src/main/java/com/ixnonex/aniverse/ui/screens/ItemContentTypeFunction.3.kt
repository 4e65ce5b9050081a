/*
 * Maps a list index to the content type of the item at that index.
 */
package com.ixnonex.aniverse.ui.screens

private class ItemContentTypeFunction<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
