package com.ixnonex.aniverse.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Starts all nine home sections concurrently on the IO dispatcher and only assigns state after
 * every one has finished, so the screen never shows a partial refresh from this call.
 */
private suspend fun MainViewModel.loadHomeSections(scope: CoroutineScope, usedTmdbFallback: Ref.BooleanRef) {
    val trendingDeferred = scope.async(Dispatchers.IO) { loadTrending() }
    val popularDeferred = scope.async(Dispatchers.IO) { loadPopular() }
    val topRatedDeferred = scope.async(Dispatchers.IO) { loadTopRated() }
    val actionDeferred = scope.async(Dispatchers.IO) { loadAction() }
    val fantasyDeferred = scope.async(Dispatchers.IO) { loadFantasy() }
    val newReleasesDeferred = scope.async(Dispatchers.IO) { loadNewReleases() }
    val upcomingDeferred = scope.async(Dispatchers.IO) { loadUpcoming() }
    val scifiDeferred = scope.async(Dispatchers.IO) { loadScifi() }
    val romanceDeferred = scope.async(Dispatchers.IO) { loadRomance() }

    val trendingList = trendingDeferred.await()
    val popularList = popularDeferred.await()
    val topRatedList = topRatedDeferred.await()
    val actionList = actionDeferred.await()
    val fantasyList = fantasyDeferred.await()
    val newReleasesList = newReleasesDeferred.await()
    val upcomingList = upcomingDeferred.await()
    val scifiList = scifiDeferred.await()
    val romanceList = romanceDeferred.await()

    // An empty result keeps the section's previous list instead of blanking it, so a failed or
    // empty fetch leaves earlier data on screen.
    if (trendingList.isNotEmpty()) trending = trendingList
    if (popularList.isNotEmpty()) popular = popularList
    if (topRatedList.isNotEmpty()) topRated = topRatedList
    if (actionList.isNotEmpty()) actionAnime = actionList
    if (fantasyList.isNotEmpty()) fantasyAnime = fantasyList
    if (newReleasesList.isNotEmpty()) newReleases = newReleasesList
    if (upcomingList.isNotEmpty()) upcomingAnime = upcomingList
    if (scifiList.isNotEmpty()) scifiAnime = scifiList
    if (romanceList.isNotEmpty()) romanceAnime = romanceList

    // Fall back to TMDB when both trending and popular are still empty
    if (trending.isEmpty() && popular.isEmpty()) {
        // Set before the TMDB requests run, so the caller sees true even if all three come back
        // empty.
        usedTmdbFallback.element = true

        // Only trending, popular and top rated have a TMDB fallback; the genre sections stay as
        // loaded.
        val tmdbTrendingDeferred = scope.async(Dispatchers.IO) { loadTmdbTrending() }
        val tmdbPopularDeferred = scope.async(Dispatchers.IO) { loadTmdbPopular() }
        val tmdbTopRatedDeferred = scope.async(Dispatchers.IO) { loadTmdbTopRated() }
        val tmdbTrendingList = tmdbTrendingDeferred.await()
        val tmdbPopularList = tmdbPopularDeferred.await()
        val tmdbTopRatedList = tmdbTopRatedDeferred.await()
        if (tmdbTrendingList.isNotEmpty()) trending = tmdbTrendingList
        if (tmdbPopularList.isNotEmpty()) popular = tmdbPopularList
        if (tmdbTopRatedList.isNotEmpty()) topRated = tmdbTopRatedList
    }
}
