/*
 * Searches for captions for the selected season and episode and reports the outcome through the
 * Compose state holders passed in. It queries fetchOpenSubtitles first, uses the title search only
 * as a fallback, merges the results and removes duplicate URLs. The searching flag is raised at
 * the start and cleared in finally, so it drops whether the search succeeds or fails.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.subtitles.SubtitleRepository
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack

internal suspend fun searchCaptions(
    anilistId: Int,
    showCaptionModal: MutableState<Boolean>,
    isSearchingCaptions: MutableState<Boolean>,
    captionSearchMessage: MutableState<String?>,
    captionSearchQuery: MutableState<String>,
    title: String,
    selectedSubEpisode: MutableIntState,
    selectedSubSeason: MutableIntState,
    searchedSubtitles: MutableState<List<SubtitleTrack>>,
) {
    // Returns at once when the modal is hidden, leaving the flag, message and results unchanged.
    if (!readShowCaptionModal(showCaptionModal)) return
    writeIsSearchingCaptions(isSearchingCaptions, true)
    writeCaptionSearchMessage(captionSearchMessage, null)
    try {
        // A blank or whitespace-only query falls back to the title.
        val query = readCaptionSearchQuery(captionSearchQuery).ifBlank { title }
        val openResults = try {
            SubtitleRepository.fetchOpenSubtitles(
                anilistId,
                query,
                readSelectedSubEpisode(selectedSubEpisode),
                readSelectedSubSeason(selectedSubSeason)
            )
        } catch (_: Exception) {
            // A failure of the first source becomes an empty list, which then triggers the
            // title-search fallback.
            emptyList()
        }
        // The title search runs only when the first source found nothing, so at most one list is
        // non-empty.
        val searchResults = if (openResults.isEmpty()) {
            try {
                SubtitleRepository.searchSubtitlesByTitle(
                    titleQuery = query,
                    season = readSelectedSubSeason(selectedSubSeason),
                    episode = readSelectedSubEpisode(selectedSubEpisode)
                )
            } catch (_: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
        // distinctBy keeps the first track for each URL, which also drops duplicates within a
        // single source.
        val merged = (openResults + searchResults)
            .distinctBy { it.url }
        writeSearchedSubtitles(searchedSubtitles, merged)
        writeCaptionSearchMessage(
            captionSearchMessage,
            if (merged.isNotEmpty()) {
                "Found ${merged.size} captions for S${readSelectedSubSeason(selectedSubSeason)}:E${readSelectedSubEpisode(selectedSubEpisode)}"
            } else {
                "No subtitles found for S${readSelectedSubSeason(selectedSubSeason)}:E${readSelectedSubEpisode(selectedSubEpisode)}"
            }
        )
    } catch (exc: Exception) {
        // Reached only by exceptions thrown outside the two inner catches; any stale results are
        // cleared.
        writeSearchedSubtitles(searchedSubtitles, emptyList())
        writeCaptionSearchMessage(captionSearchMessage, "Unable to fetch subtitles")
    } finally {
        writeIsSearchingCaptions(isSearchingCaptions, false)
    }
}
