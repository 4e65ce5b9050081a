package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

/**
 * At most fifteen trending items; any exception gives an empty list.
 */
private suspend fun MainViewModel.loadHomeTrendingDeferred(): List<Anime> {
    return try {
        repo.list(sort = "TRENDING_DESC", pageSize = 15)
    } catch (e: Exception) {
        emptyList()
    }
}
