/*
 * Fetches fifteen currently releasing titles, newest start date first; exceptions yield an empty
 * list.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime

internal suspend fun MainViewModel.fetchNewReleases(): List<Anime> = try { repo.list(sort = "START_DATE_DESC", perPage = 15, status = "RELEASING") } catch (e: Exception) { emptyList() }
