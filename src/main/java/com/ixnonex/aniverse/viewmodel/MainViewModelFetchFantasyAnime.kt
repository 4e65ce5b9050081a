/*
 * Fetches fifteen Fantasy titles sorted by popularity; any exception yields an empty list.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.fetchFantasyAnime(): List<Anime> = try { repo.list(sort = "POPULARITY_DESC", perPage = 15, genre = "Fantasy") } catch (e: Exception) { emptyList() }
