/*
 * Asks repo.list for a 15-per-page page sorted by score descending; any Exception yields an empty
 * list.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.loadHomeTopRatedDeferred(): List<Anime> {
    return try {
        repo.list(sort = "SCORE_DESC", perPage = 15)
    } catch (e: Exception) {
        emptyList()
    }
}
