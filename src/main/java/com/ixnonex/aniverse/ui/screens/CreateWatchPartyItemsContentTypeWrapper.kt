/*
 * Maps a lazy-list index to the content type that contentType returns for items[index].
 */
package com.ixnonex.aniverse.ui.screens

internal class CreateWatchPartyItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
