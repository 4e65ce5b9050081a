/*
 * Maps a list index to the content type computed from that items entry.
 */
package com.ixnonex.aniverse.ui.screens

private class AdminNotificationItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
