package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbArtwork
import com.ixnonex.aniverse.data.tmdb.TmdbRepository

/**
 * Resolve a TMDB artwork bundle for [anime] by its id, title, season year and format.
 */
internal suspend fun artworkLookup(anime: Anime): TmdbArtwork? =
    TmdbRepository.getArtwork(
        anime.id,
        anime.title,
        anime.seasonYear,
        anime.format,
    )
