/*
 * Click callback bound to one history item: invoking it passes that item's anime id and last
 * episode to onPlay.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.WatchHistoryItem

private class OttContinueWatchingPlayAction(
    private val onPlay: (animeId: Int, episodeNumber: Int) -> Unit,
    private val item: WatchHistoryItem
) : () -> Unit {
    override fun invoke() {
        onPlay(item.animeId, item.lastEpisode)
    }
}
