/*
 * Maps a lazy list index to the key of that item.
 */
package com.ixnonex.aniverse.ui.screens

internal class WatchTogetherLobbyKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
