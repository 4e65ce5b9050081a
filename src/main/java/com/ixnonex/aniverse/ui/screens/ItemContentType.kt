/*
 * Maps a list index to the content type of that watchlist entry, using the given contentType
 * function.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem

class ItemContentType(
    private val contentType: (item: CloudWatchlistItem) -> Any?,
    private val items: List<CloudWatchlistItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
