package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.manga.MangaRepository
import kotlinx.coroutines.delay

/**
 * Debounced manga search. A blank query resets state immediately; other
 * queries wait 350 ms before firing. Errors yield an empty list, and the
 * loading flag is cleared in every case.
 */
internal suspend fun mangaSearch(query: String, model: MainViewModel) {
    if (query.isBlank()) {
        model.mangaSearchResults = emptyList()
        model.mangaSearchLoading = false
        return
    }
    // Debounce; a newer search cancelled during this wait never sets the loading flag or fires a
    // request.
    delay(350)
    model.mangaSearchLoading = true
    try {
        model.mangaSearchResults = MangaRepository.search(query)
    } catch (_: Exception) {
        model.mangaSearchResults = emptyList()
    } finally {
        // Runs even on cancellation, so the spinner cannot stay on.
        model.mangaSearchLoading = false
    }
}
