/*
 * Turns a per-item content-type function into an index lookup over a captured list.
 */
package com.ixnonex.aniverse.ui.screens

private class NovelContinueReadingRowContentTypeKey(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
