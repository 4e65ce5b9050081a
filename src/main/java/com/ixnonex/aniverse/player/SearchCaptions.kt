package com.ixnonex.aniverse.player

/**
 * Runs one subtitle search from the current query, season and episode, and reports the outcome
 * through the passed-in states.
 */
private suspend fun searchCaptions(
    captionSearchQuery: androidx.compose.runtime.MutableState<String>,
    selectedSubSeason: androidx.compose.runtime.MutableIntState,
    selectedSubEpisode: androidx.compose.runtime.MutableIntState,
    searchedSubtitles: androidx.compose.runtime.MutableState<List<com.ixnonex.aniverse.data.subtitles.SubtitleTrack>>,
    captionSearchMessage: androidx.compose.runtime.MutableState<String?>,
    isSearchingCaptions: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val results = com.ixnonex.aniverse.data.subtitles.SubtitleRepository.searchSubtitlesByTitle(
            query = captionSearchQuery.value,
            season = selectedSubSeason.intValue,
            episode = selectedSubEpisode.intValue
        )
        // Results replace the previous list, so an empty search clears old entries.
        searchedSubtitles.value = results
        captionSearchMessage.value = if (results.isNotEmpty()) "Found ${results.size} captions" else "No subtitles found"
    } catch (e: Exception) {
        captionSearchMessage.value = "Error searching subtitles"
    } finally {
        // Always clears the searching flag, even after an exception, so the UI cannot stay stuck
        // loading.
        isSearchingCaptions.value = false
    }
}
