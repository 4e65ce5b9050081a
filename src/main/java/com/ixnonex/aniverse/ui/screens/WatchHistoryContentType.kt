/*
 * Turns a per-item content-type function into an index lookup by reading the item at that
 * position.
 */
package com.ixnonex.aniverse.ui.screens

internal class WatchHistoryContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
