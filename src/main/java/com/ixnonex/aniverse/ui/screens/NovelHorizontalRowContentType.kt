/*
 * Maps a list index to contentType applied to the item there.
 */
package com.ixnonex.aniverse.ui.screens

class NovelHorizontalRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
