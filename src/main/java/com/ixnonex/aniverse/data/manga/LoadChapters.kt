/*
 * Passes the id to MangaRepository.getChapters and returns its list unchanged.
 */
package com.ixnonex.aniverse.data.manga

internal suspend fun loadChapters(directId: String): List<MangaChapter> {
    return MangaRepository.getChapters(directId)
}
