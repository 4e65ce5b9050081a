/*
 * Maps an array index to a key by applying key to that element.
 */
package com.ixnonex.aniverse.ui.screens

class NovelSearchHeaderKey(
    private val key: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
