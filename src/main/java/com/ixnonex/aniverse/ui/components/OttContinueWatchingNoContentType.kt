/*
 * Content-type function for watch history items that returns null for every item.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.WatchHistoryItem

private object OttContinueWatchingNoContentType : (WatchHistoryItem) -> Nothing? {
    override fun invoke(item: WatchHistoryItem): Nothing? = null
}
