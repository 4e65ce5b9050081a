/*
 * Asks the TMDB repository for details by AniList id, title, season year and format, ignoring the
 * result and any exception.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbRepository

internal suspend fun fetchTmdbDetails(targetAnilistId: Int, anime: Anime) {
    try {
        TmdbRepository.getDetails(
            targetAnilistId,
            anime.title,
            anime.seasonYear,
            anime.displayFormat
        )
    } catch (_: Exception) {}
}
