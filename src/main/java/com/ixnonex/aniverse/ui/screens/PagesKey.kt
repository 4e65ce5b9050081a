/*
 * Maps a lazy-list index to the key computed from that item.
 */
package com.ixnonex.aniverse.ui.screens

internal class PagesKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
