/*
 * Asks repo.list for 15-per-page NOT_YET_RELEASED titles by popularity; any Exception yields an
 * empty list.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.loadHomeUpcomingDeferred(): List<Anime> {
    return try {
        repo.list(sort = "POPULARITY_DESC", perPage = 15, status = "NOT_YET_RELEASED")
    } catch (e: Exception) {
        emptyList()
    }
}
