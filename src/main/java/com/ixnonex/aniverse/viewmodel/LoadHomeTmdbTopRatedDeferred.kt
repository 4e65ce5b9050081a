package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

/**
 * Uses listFromTmdb ranked by score; failures return an empty list.
 */
private suspend fun MainViewModel.loadHomeTmdbTopRatedDeferred(): List<Anime> {
    return try {
        repo.listFromTmdb(sort = "SCORE_DESC", pageSize = 15)
    } catch (e: Exception) {
        emptyList()
    }
}
