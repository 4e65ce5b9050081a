/*
 * Passes the active loaded cues, the current cue index, a count of 5 and targetLang to
 * TranslationService.prefetchUpcomingCues.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.subtitles.TranslationService

internal suspend fun prefetchUpcomingCues(
    currentCueIdx: Int,
    targetLang: String,
    cuesState: MutableState<List<SubtitleCue>>
) {
    val loadedCues = readActiveLoadedCues(cuesState)
    TranslationService.prefetchUpcomingCues(loadedCues, currentCueIdx, 5, targetLang)
}
