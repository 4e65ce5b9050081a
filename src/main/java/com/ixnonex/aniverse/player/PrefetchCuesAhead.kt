package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.subtitles.TranslationService

// Translates the next six cues ahead of the one being shown.
internal suspend fun prefetchCuesAhead(currentCueIdx: Int, code: String, activeLoadedCues: MutableState<List<SubtitleCue>>) {
    // Reads the cue list at call time, so cues loaded after this point are not included in this
    // batch.
    TranslationService.prefetchUpcomingCues(activeLoadedCues.value, currentCueIdx, 6, code)
}
