/*
 * Renders one episode card of a lazy list. The episode number at the index is looked up in
 * tmdbEpisodes, and its still URL and name go to OttEpisodeCardItem, or null for both when the
 * number has no entry. The card also gets dummyAnime and whether the number equals currentEpisode,
 * and a click calls onSelectEpisode with that number.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill
import com.ixnonex.aniverse.ui.components.OttEpisodeCardItem

internal class HostPlaybackEpisodeItemContent(
    private val items: List<Int>,
    private val tmdbEpisodes: Map<Int, TmdbEpisodeStill>,
    private val dummyAnime: Anime,
    private val currentEpisode: Int,
    private val onSelectEpisode: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int) {
        val epNum = items[index]
        val still = tmdbEpisodes[epNum]
        OttEpisodeCardItem(
            dummyAnime,
            epNum,
            epNum == currentEpisode,
            still?.stillUrl,
            still?.name,
            false,
            false,
            null,
            { onSelectEpisode(epNum) },
        )
    }
}
