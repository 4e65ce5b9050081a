/*
 * Downloads a subtitle track, parses it into cues and writes the outcome into the caller's Compose
 * state holders. On success it loads the cues, turns captions on, marks them playing and clears
 * any error. On any failure it sets the ERROR status with a message. Every path clears
 * downloadingSubtitleId, so the download indicator ends in both cases.
 */
package com.ixnonex.aniverse.player

internal suspend fun downloadCaption(
    context: android.content.Context,
    track: com.ixnonex.aniverse.data.subtitles.SubtitleTrack,
    activeLoadedCues: androidx.compose.runtime.MutableState<List<com.ixnonex.aniverse.data.SubtitleCue>>,
    isCaptionsEnabled: androidx.compose.runtime.MutableState<Boolean>,
    activeCaptionTitle: androidx.compose.runtime.MutableState<String?>,
    captionPlayStatus: androidx.compose.runtime.MutableState<com.ixnonex.aniverse.player.CaptionPlayStatus>,
    captionErrorText: androidx.compose.runtime.MutableState<String?>,
    downloadingSubtitleId: androidx.compose.runtime.MutableState<String?>,
    currentPositionMs: androidx.compose.runtime.MutableLongState,
    subSyncMs: androidx.compose.runtime.MutableLongState,
    activeCuesText: androidx.compose.runtime.MutableState<String?>
) {
    try {
        // The repository reports download failure through the returned Result, handled in
        // onFailure. Exceptions thrown outside the Result reach the outer catch instead.
        val result = com.ixnonex.aniverse.data.subtitles.SubtitleRepository.downloadSubtitleFile(context, track)
        result.onSuccess { file ->
            try {
                val content = file.readText(Charsets.UTF_8)
                val cues = com.ixnonex.aniverse.data.subtitles.SubtitleParser.parse(content)
                activeLoadedCues.value = cues
                isCaptionsEnabled.value = true
                activeCaptionTitle.value = track.label
                captionPlayStatus.value = com.ixnonex.aniverse.player.CaptionPlayStatus.PLAYING
                captionErrorText.value = null
                downloadingSubtitleId.value = null
                // Subtracts the sync offset to find the cue for the current moment. For example,
                // position 5000 ms with sync 7000 gives -2000, which the next line clamps to 0.
                val nowMsStart = currentPositionMs.longValue - subSyncMs.longValue
                val adjustedStart = if (nowMsStart < 0L) 0L else nowMsStart
                val initialCue = com.ixnonex.aniverse.data.subtitles.findCueAt(cues, adjustedStart)
                // Shows the cue that covers the current position right away instead of waiting for
                // the next update. It is null when no cue covers that time.
                activeCuesText.value = initialCue?.text
            } catch (e: Exception) {
                // Reached when reading the file or parsing the cues fails. The cues and title set
                // by any earlier load stay as they were.
                captionPlayStatus.value = com.ixnonex.aniverse.player.CaptionPlayStatus.ERROR
                captionErrorText.value = "Failed to parse subtitle cues"
                downloadingSubtitleId.value = null
            }
        }.onFailure { throwable ->
            captionPlayStatus.value = com.ixnonex.aniverse.player.CaptionPlayStatus.ERROR
            // Falls back to a generic text when the throwable carries no message.
            captionErrorText.value = throwable.message ?: "Failed to download subtitle"
            downloadingSubtitleId.value = null
        }
    } catch (e: Exception) {
        captionPlayStatus.value = com.ixnonex.aniverse.player.CaptionPlayStatus.ERROR
        captionErrorText.value = e.message ?: "Failed to download subtitle"
        downloadingSubtitleId.value = null
    }
}
