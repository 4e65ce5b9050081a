/*
 * Renders the downloaded anime at a list index as a card whose play callback already carries that
 * anime's ID.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.download.DownloadedAnime
import com.ixnonex.aniverse.ui.components.DownloadedAnimeCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class DownloadsScreenAnimeItemContent(
    private val items: List<DownloadedAnime>,
    private val vm: MainViewModel,
    private val onPlayAnimeEpisode: (Int, Int) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val anime = items[index]
        // Remembered per callback and anime, so recompositions reuse the lambda; animeId 7 with
        // episode 3 calls onPlayAnimeEpisode(7, 3).
        DownloadedAnimeCard(
            anime,
            vm,
            remember(onPlayAnimeEpisode, anime) {
                { epNum: Int -> onPlayAnimeEpisode(anime.animeId, epNum) }
            },
        )
    }
}
