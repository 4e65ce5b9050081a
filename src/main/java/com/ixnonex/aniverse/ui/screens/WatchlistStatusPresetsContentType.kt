/*
 * Returns the content type that contentType gives for the element at index i.
 */
package com.ixnonex.aniverse.ui.screens

class WatchlistStatusPresetsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
