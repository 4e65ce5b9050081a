/*
 * Asks repo.list for a 15-per-page page of Romance titles by popularity; any Exception yields an
 * empty list.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.loadHomeRomanceDeferred(): List<Anime> {
    return try {
        repo.list(sort = "POPULARITY_DESC", perPage = 15, genre = "Romance")
    } catch (e: Exception) {
        emptyList()
    }
}
