/*
 * Function that ignores its argument and returns null for every item.
 */
package com.ixnonex.aniverse.ui.screens

internal object WatchTogetherLobbyNoKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
