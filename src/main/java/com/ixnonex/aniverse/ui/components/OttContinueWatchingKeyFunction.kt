/*
 * Adapts a per-item key lambda into an index-based key lookup over watch history items.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.WatchHistoryItem

private class OttContinueWatchingKeyFunction(
    private val key: (WatchHistoryItem) -> Any,
    private val items: List<WatchHistoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
