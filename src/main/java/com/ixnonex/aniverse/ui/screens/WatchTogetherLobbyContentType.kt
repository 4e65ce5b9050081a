/*
 * Maps a lazy list index to the content type of that item.
 */
package com.ixnonex.aniverse.ui.screens

internal class WatchTogetherLobbyContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
