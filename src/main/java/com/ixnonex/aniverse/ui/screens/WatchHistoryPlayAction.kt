/*
 * Click handler that resumes playback by passing the entry's anime id and last episode number to
 * the play callback.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.WatchHistoryItem

internal class WatchHistoryPlayAction(
    private val onPlay: (Int, Int) -> Unit,
    private val item: WatchHistoryItem
) : () -> Unit {
    override fun invoke() {
        onPlay(item.animeId, item.lastEpisode)
    }
}
