package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

/**
 * Any exception yields an empty list, so callers never see Romance failures.
 */
private suspend fun MainViewModel.loadHomeRomanceDeferred(): List<Anime> {
    return try {
        repo.list(sort = "POPULARITY_DESC", pageSize = 15, genre = "Romance")
    } catch (e: Exception) {
        emptyList()
    }
}
