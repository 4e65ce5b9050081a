package com.ixnonex.aniverse.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill
import com.ixnonex.aniverse.ui.components.OttEpisodeCardItem
import com.ixnonex.aniverse.viewmodel.MainViewModel

import kotlin.Pair

private class OttEpisodeItemContent(
    private val items: List<Int>,
    private val anime: Anime,
    private val context: Context,
    private val currentEpisode: MutableIntState,
    private val tmdbEpisodes: MutableState<List<TmdbEpisodeStill?>>,
    private val downloadedAnimeList: State<List<*>>,
    private val vm: MainViewModel,
    private val activeAnimeTasks: State<Map<String, Int>>,
    private val showDownloadSheetEpisode: MutableState<Pair<Int, String?>?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1 and 2 carry the scope's change state; when the caller left them unset, compare
        // here: 4 means changed, 2 means same.
        if (changed and 6 == 0) {
            dirty = dirty or (
                if (composer.changed(scope)) 
                    4
                else 
                    2
            )
        }
        // Bits 16 and 32 do the same for the index: 32 means changed, 16 means same.
        if (changed and 48 == 0) {
            dirty = dirty or (
                if (composer.changed(index)) 
                    32
                else 
                    16
            )
        }
        // Masking with 147 keeps the force bit and both params' "changed" bits; 146 means neither
        // changed, so the body may be skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1, 
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val epNum = items[index]
            composer.startReplaceGroup(1424239011)
            sourceInformation(
                composer, "CN(epNum)*1713@89364L147,1716@89552L150,1727@90176L421,1734@90637L26,1719@89727L962:PlayerScreen.kt#jrdzm6"
            )
            // The episode number is used directly as the index into the episode list, so that list
            // must hold an entry at each listed number.
            val epStillInfo = tmdbEpisodes.value[epNum]
            sourceInformationMarkerStart(
                composer, -1893718309, "CC(remember):PlayerScreen.kt#9igjgp"
            )
            // Recomputed when the anime, the episode or the downloaded list changes, and on first
            // composition.
            var invalid = composer.changed(anime.id) or composer.changed(epNum) or 
                composer.changed(
                    downloadedAnimeList.value
                )
            val rememberedDownloaded = composer.rememberedValue()
            val isEpDl = (if (invalid or (rememberedDownloaded == Composer.Companion.Empty)) {
                val value = vm.isAnimeEpisodeDownloaded(anime.id, epNum)
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedDownloaded
            }) as Boolean
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer, -1893712290, "CC(remember):PlayerScreen.kt#9igjgp"
            )
            invalid = composer.changed(anime.id) or composer.changed(epNum) or 
                composer.changed(
                    activeAnimeTasks.value
                )
            val rememberedDownloading = composer.rememberedValue()
            // The active-task map is keyed as "animeId:episode", e.g. "42:3" for episode 3 of
            // anime 42.
            val isEpDling = (if (invalid or (rememberedDownloading == Composer.Companion.Empty)) {
                val value = activeAnimeTasks.value.containsKey("${anime.id}:$epNum")
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedDownloading
            }) as Boolean
            sourceInformationMarkerEnd(composer)
            val isActiveEp = epNum == currentEpisode.intValue
            val epThumb = epStillInfo?.stillUrl
            val epTitle = epStillInfo?.name
            sourceInformationMarkerStart(
                composer, -1893692051, "CC(remember):PlayerScreen.kt#9igjgp"
            )
            // The click handler captures these values, so it is rebuilt whenever any of them
            // changes.
            invalid = (composer.changed(isEpDl) or composer.changed(isEpDling)) or 
                composer.changed(epNum) or 
                composer.changed(epStillInfo) or 
                composer.changedInstance(context)
            val rememberedDownloadClick = composer.rememberedValue()
            val onDownloadClick = (if (invalid or (rememberedDownloadClick == Composer.Companion.Empty)) {
                val value = EpisodeDownloadClick(
                    isEpDl, isEpDling, epNum, epStillInfo, context, 
                    showDownloadSheetEpisode
                )
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedDownloadClick
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer, -1893677694, "CC(remember):PlayerScreen.kt#9igjgp"
            )
            // Only the episode and the shared state matter here, so selection handlers survive
            // download-state changes.
            invalid = composer.changed(currentEpisode) or composer.changed(epNum)
            val rememberedSelectClick = composer.rememberedValue()
            val onSelectClick = (if (invalid or (rememberedSelectClick == Composer.Companion.Empty)) {
                val value = EpisodeSelectClick(epNum, currentEpisode)
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedSelectClick
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            OttEpisodeCardItem(
                anime, epNum, isActiveEp, epThumb, epTitle, isEpDl, isEpDling, 
                onDownloadClick, onSelectClick, composer, 0, 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing this item reads changed, so its previous output is reused.
            composer.skipToGroupEnd()
        }
    }
}
