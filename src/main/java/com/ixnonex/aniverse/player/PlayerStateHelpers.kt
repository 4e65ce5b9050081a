/*
 * Groups small helpers for the player screen: one-line getters and setters around Compose state
 * holders, formatting of playback time and audio-track labels, and the resize-mode switch with its
 * short-lived on-screen label. The accessors add no logic, so each read or write goes straight to
 * the holder's value, intValue or floatValue. notifyFitChange is the only helper that launches
 * work, and its scope must outlive the 1.5-second delay for the label to clear.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Reads and writes of the player screen's state holders, as the player pieces call them.
internal fun readShowCaptionModal(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIsSearchingCaptions(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeCaptionSearchMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readCaptionSearchQuery(state: MutableState<String>): String = state.value
internal fun readSelectedSubEpisode(state: MutableIntState): Int = state.intValue
internal fun readSelectedSubSeason(state: MutableIntState): Int = state.intValue
internal fun writeSearchedSubtitles(state: MutableState<List<SubtitleTrack>>, value: List<SubtitleTrack>) { state.value = value }
internal fun readActiveLoadedCues(state: MutableState<List<SubtitleCue>>): List<SubtitleCue> = state.value
internal fun readDoubleTapTriggerKey(state: MutableIntState): Int = state.intValue
internal fun writeDoubleTapSide(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeAccumulatedSeekSeconds(state: MutableIntState, value: Int) { state.intValue = value }
internal fun readLockX(state: MutableFloatState): Float = state.floatValue
internal fun readLockY(state: MutableFloatState): Float = state.floatValue
internal fun writeLockX(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun writeLockY(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun readPlayerCustomization(state: MutableState<CinePlayerCustomizationSettings>) = state.value
internal fun writePlayerCustomization(state: MutableState<CinePlayerCustomizationSettings>, value: CinePlayerCustomizationSettings) { state.value = value }
internal fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIsHolding2x(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readShowControls(state: MutableState<Boolean>): Boolean = state.value
internal fun writeShowControls(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readControlsTimeoutKey(state: MutableIntState): Int = state.intValue
internal fun writeControlsTimeoutKey(state: MutableIntState, value: Int) { state.intValue = value }

/** Playback time as "m:ss", or "h:mm:ss" from one hour on. */
internal fun formatTime(ms: Long): String {
    // Negative positions clamp to zero and milliseconds truncate to whole seconds; for example
    // 3,725,400 ms gives 3725 s, which is 1 h 2 min 5 s and prints as 1:02:05, while 65,000 ms
    // prints as 1:05.
    val totalSecs = ms.coerceAtLeast(0L) / 1000
    val hrs = totalSecs / 3600
    val mins = (totalSecs / 60) % 60
    val secs = totalSecs % 60
    // Locale.US keeps the digits ASCII whatever the device language; minutes are not padded below
    // one hour, so nine minutes reads 9:00.
    return if (hrs > 0) String.format(Locale.US, "%d:%02d:%02d", hrs, mins, secs)
    else String.format(Locale.US, "%d:%02d", mins, secs)
}

/** The track's own label, else its language's name, else "Audio <n>" by its place in the list. */
internal fun formatAudioTrackLabel(format: Format, index: Int): String {
    format.label?.takeIf { it.isNotBlank() }?.let { return it }
    // "und" is the tag for an undetermined language, so it is treated the same as having no
    // language.
    val lang = format.language?.takeIf { it.isNotBlank() && it != "und" }
    val name = lang?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
    // Also falls back when the display name comes out blank; index is zero-based, so the first
    // track becomes Audio 1.
    return name?.takeIf { it.isNotBlank() } ?: "Audio ${index + 1}"
}

/** Applies the next resize mode and names it on screen for 1.5 s. */
internal fun notifyFitChange(
    scope: CoroutineScope,
    resizeMode: MutableIntState,
    fitNotificationText: MutableState<String?>,
    nextMode: Int
) {
    resizeMode.intValue = nextMode
    // Any mode other than zoom or fill is labelled Fit.
    val text = when (nextMode) {
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
        AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Stretch"
        else -> "Fit"
    }
    fitNotificationText.value = text
    scope.launch {
        delay(1500L)
        // Clears only its own label: if another change set new text within the 1.5 s, for example
        // Zoom and then Fit, this earlier coroutine finds Fit, leaves it alone, and the later
        // coroutine clears it.
        if (fitNotificationText.value == text) fitNotificationText.value = null
    }
}
