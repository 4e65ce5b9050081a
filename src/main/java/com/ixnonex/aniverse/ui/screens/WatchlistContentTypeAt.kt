/*
 * Adapts a per-item content-type lambda into an index lookup over a list.
 */
package com.ixnonex.aniverse.ui.screens

class WatchlistContentTypeAt<T>(private val contentType: T.() -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int) = items[i].contentType()
}
