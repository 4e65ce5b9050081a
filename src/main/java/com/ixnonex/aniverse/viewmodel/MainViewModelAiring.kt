/*
 * Loads airing entries from the repository and returns an empty list if any Exception is thrown.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Airing

internal suspend fun MainViewModel.fetchAiring(): List<Airing> = try {
    repo.airing()
} catch (_: Exception) {
    emptyList()
}
