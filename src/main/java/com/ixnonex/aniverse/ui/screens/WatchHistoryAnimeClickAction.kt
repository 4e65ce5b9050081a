/*
 * Click handler that opens the anime screen for a watch history entry by its numeric anime id.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.WatchHistoryItem

internal class WatchHistoryAnimeClickAction(
    private val onAnimeClick: (Int) -> Unit,
    private val item: WatchHistoryItem
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(item.animeId)
    }
}
