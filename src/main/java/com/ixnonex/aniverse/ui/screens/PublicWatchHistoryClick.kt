/*
 * Passes a history item's anime id to the optional click callback; with no callback, a click does
 * nothing.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CloudHistoryItem

internal class PublicWatchHistoryClick(
    private val onAnimeClick: ((Int) -> Unit)?,
    private val item: CloudHistoryItem
) : Function0<Unit> {
    override fun invoke() {
        (onAnimeClick?.invoke(item.animeId) ?: Unit)
    }
}
