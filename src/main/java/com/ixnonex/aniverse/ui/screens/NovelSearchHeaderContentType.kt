/*
 * Maps an array index to contentType applied to that element.
 */
package com.ixnonex.aniverse.ui.screens

class NovelSearchHeaderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
