/*
 * Turns a per-item key extractor into an index-based lookup on a list.
 */
package com.ixnonex.aniverse.ui.screens

class WatchlistKeyAt<T>(private val key: T.() -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int) = items[i].key()
}
