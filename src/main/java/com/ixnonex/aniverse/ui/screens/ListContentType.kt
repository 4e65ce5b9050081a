/*
 * Looks up the item at an index and returns its content type from the wrapped function.
 */
package com.ixnonex.aniverse.ui.screens

private class ListContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
