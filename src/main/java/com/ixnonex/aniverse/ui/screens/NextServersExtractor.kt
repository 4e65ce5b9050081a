/*
 * Fetches the server list for the next entry's slug, treating it as a movie when the anime's
 * format is MOVIE in any letter case.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.animesalt.AnimeSaltResolver

internal class NextServersExtractor(
    private val anime: Anime,
    private val nextSlug: String
) {
    suspend fun extract() {
        try {
            val isNextMovie = anime.format.equals("MOVIE", ignoreCase = true)
            AnimeSaltResolver.extractServers(nextSlug, isNextMovie)
        } catch (e: Exception) {
            // Prefetching the next servers is best-effort; failures are ignored.
        }
    }
}
