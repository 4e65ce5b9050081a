/*
 * Renders one episode card in a lazy list, where items maps the list index to an episode number.
 * It reads the TMDB still data, the download status from the view model and the active task map,
 * and the current episode. It then builds remembered click handlers and passes everything to
 * OttEpisodeCardItem.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill
import com.ixnonex.aniverse.ui.components.OttEpisodeCardItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

import kotlin.Pair

internal class OttEpisodeItemContent(
    private val items: List<Int>,
    private val anime: Anime,
    private val context: Context,
    private val currentEpisode: MutableIntState,
    private val tmdbEpisodes: MutableState<List<TmdbEpisodeStill?>>,
    private val downloadedAnimeList: State<List<*>>,
    private val vm: MainViewModel,
    private val activeAnimeTasks: State<Map<String, Int>>,
    private val showDownloadSheetEpisode: MutableState<Pair<Int, String?>?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val epNum = items[index]
        // tmdbEpisodes is indexed by episode number, not by list position, so the list must reach
        // the highest epNum.
        val epStillInfo = tmdbEpisodes.value[epNum]
        // downloadedAnimeList.value is a remember key only so that the view model check runs again
        // when that list changes.
        val isEpDl = remember(anime.id, epNum, downloadedAnimeList.value) {
            vm.isAnimeEpisodeDownloaded(anime.id, epNum)
        }
        val isEpDling = remember(anime.id, epNum, activeAnimeTasks.value) {
            // Tasks are keyed by anime id and episode joined by a colon, so id 42 with episode 3
            // looks up "42:3".
            activeAnimeTasks.value.containsKey("${anime.id}:$epNum")
        }
        val isActiveEp = epNum == currentEpisode.intValue
        val epThumb = epStillInfo?.stillUrl
        val epTitle = epStillInfo?.name
        // The handler is rebuilt whenever a download flag changes, so a tap always acts on the
        // current status.
        val onDownloadClick = remember(isEpDl, isEpDling, epNum, epStillInfo, context) {
            EpisodeDownloadClick(isEpDl, isEpDling, epNum, epStillInfo, context, showDownloadSheetEpisode)
        }
        val onSelectClick = remember(currentEpisode, epNum) {
            EpisodeSelectClick(epNum, currentEpisode)
        }
        OttEpisodeCardItem(
            anime, epNum, isActiveEp, epThumb, epTitle, isEpDl, isEpDling,
            onDownloadClick, onSelectClick
        )
    }
}
