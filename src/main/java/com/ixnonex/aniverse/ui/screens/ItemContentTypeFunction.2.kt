/*
 * Wraps a per-item content-type lambda so it can be looked up by list index instead.
 */
package com.ixnonex.aniverse.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
