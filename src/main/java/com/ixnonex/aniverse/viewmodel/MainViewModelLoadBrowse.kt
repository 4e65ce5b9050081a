/*
 * Loads one page of browse results into the view model's browse state. When the source is TMDB it
 * calls repo.listFromTmdb; otherwise it calls repo.list and falls back to listFromTmdb if that
 * returns nothing. browseLoading is true for the whole load, and finally clears it.
 */
package com.ixnonex.aniverse.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.loadBrowse(
    search: String,
    page: Int,
    sort: String,
    isTmdbSource: Boolean,
    genre: String?,
    year: Int?,
    format: String?,
    status: String?,
) {
    // Debounce while a search term is being typed
    if (search.isNotBlank()) delay(300)
    browseLoading = true
    browseError = null
    browsePage = page
    // Maps the UI sort label to a repository sort key; any other label falls back to
    // POPULARITY_DESC.
    val al = when (sort) {
        "Newest" -> "START_DATE_DESC"
        "Top Rated" -> "SCORE_DESC"
        "Trending" -> "TRENDING_DESC"
        "Recently Updated" -> "UPDATED_AT_DESC"
        else -> "POPULARITY_DESC"
    }
    try {
        val alList = if (isTmdbSource) {
            try { repo.listFromTmdb(al, page = page, search = search, genre = genre, year = year, format = format) } catch (e: Exception) { emptyList() }
        } else {
            val primary = try {
                repo.list(al, page = page, search = search, genre = genre, status = status, seasonYear = year, format = format)
            } catch (e: Exception) { emptyList() }
            // The fallback also runs when repo.list threw, because its catch already turned the
            // error into an empty list.
            primary.ifEmpty {
                try { repo.listFromTmdb(al, page = page, search = search, genre = genre, year = year, format = format) } catch (e: Exception) { emptyList() }
            }
        }
        // Page 1 replaces the results and later pages append, so 15 shown plus 15 new gives 30.
        browse = if (page == 1) alList else browse + alList
        if (browse.isEmpty()) browseError = "No anime found. Try adjusting your search or filters."
    } catch (e: Exception) {
        // Each repo call catches its own exceptions, so this handler only sees errors raised
        // outside them.
        browseError = e.message ?: "Could not load anime."
    } finally {
        browseLoading = false
    }
}
