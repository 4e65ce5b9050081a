/*
 * Maps a list index to its item's key by applying the key function to that item.
 */
package com.ixnonex.aniverse.ui.screens

internal class WatchHistoryItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
