/*
 * Forwards the replacement id to MangaRepository.getChapters, returning its list as is.
 */
package com.ixnonex.aniverse.data.manga

internal suspend fun loadFallbackChapters(newDirectId: String): List<MangaChapter> {
    return MangaRepository.getChapters(newDirectId)
}
