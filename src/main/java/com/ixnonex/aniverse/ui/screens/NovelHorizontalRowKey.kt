/*
 * Maps an index to a key by applying key to that item.
 */
package com.ixnonex.aniverse.ui.screens

class NovelHorizontalRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
