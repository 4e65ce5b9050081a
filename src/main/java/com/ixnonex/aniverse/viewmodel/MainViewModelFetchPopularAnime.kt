/*
 * Fetches the fifteen most popular titles, or an empty list on any exception.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.fetchPopularAnime(): List<Anime> = try { repo.list(sort = "POPULARITY_DESC", perPage = 15) } catch (e: Exception) { emptyList() }
