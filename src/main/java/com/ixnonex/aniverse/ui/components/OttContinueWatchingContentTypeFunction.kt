/*
 * Adapts a per-item content-type lambda into an index-based lookup over watch history items; an
 * out-of-range index throws.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.WatchHistoryItem

private class OttContinueWatchingContentTypeFunction(
    private val contentType: (WatchHistoryItem) -> Any?,
    private val items: List<WatchHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
