/*
 * Maps a list index to the key of that watchlist entry; the index must be within items.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem

class ItemKey(
    private val key: (item: CloudWatchlistItem) -> Any?,
    private val items: List<CloudWatchlistItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
