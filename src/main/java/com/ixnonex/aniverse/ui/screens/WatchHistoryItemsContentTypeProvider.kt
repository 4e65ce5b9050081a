/*
 * Gives the content type for an index by passing items[index] to the element-based contentType
 * function.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.WatchHistoryItem

internal class WatchHistoryItemsContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<WatchHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
