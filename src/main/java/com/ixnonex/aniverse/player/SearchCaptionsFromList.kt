/*
 * Runs a title-based subtitle search for the chosen season and episode. It publishes the results
 * and a status message to Compose state, then clears the searching flag.
 */
package com.ixnonex.aniverse.player

private suspend fun searchCaptionsFromList(
    captionSearchQuery: androidx.compose.runtime.MutableState<String>,
    selectedSubSeason: androidx.compose.runtime.MutableIntState,
    selectedSubEpisode: androidx.compose.runtime.MutableIntState,
    searchedSubtitles: androidx.compose.runtime.MutableState<List<com.ixnonex.aniverse.data.subtitles.SubtitleTrack>>,
    captionSearchMessage: androidx.compose.runtime.MutableState<String?>,
    isSearchingCaptions: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val results = com.ixnonex.aniverse.data.subtitles.SubtitleRepository.searchSubtitlesByTitle(
            titleQuery = captionSearchQuery.value,
            season = selectedSubSeason.intValue,
            episode = selectedSubEpisode.intValue
        )
        searchedSubtitles.value = results
        // For example, three tracks give "Found 3 captions", while an empty list gives the
        // no-results text.
        captionSearchMessage.value = if (results.isNotEmpty()) "Found ${results.size} captions" else "No subtitles found"
    } catch (e: Exception) {
        // The earlier results stay in searchedSubtitles; only the message changes.
        captionSearchMessage.value = "Error searching subtitles"
    } finally {
        // Reset in finally so the flag clears whether the search returns or throws.
        isSearchingCaptions.value = false
    }
}
