/*
 * Uses MangaRepository.getInfo; on null it builds minimal info from the search card, with type
 * defaulting to "Manga".
 */
package com.ixnonex.aniverse.data.manga

internal suspend fun loadFallbackInfo(newDirectId: String, bestMatch: MangaCard): MangaInfo {
    return MangaRepository.getInfo(newDirectId) ?: MangaInfo(
        id = newDirectId, title = bestMatch.title,
        poster = bestMatch.poster, type = bestMatch.type ?: "Manga",
        source = "weebcentral"
    )
}
