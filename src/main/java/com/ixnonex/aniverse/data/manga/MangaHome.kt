/*
 * Groups three lists of manga cards (trending, latest, new releases), each empty by default.
 */
package com.ixnonex.aniverse.data.manga

data class MangaHome(
    val trending: List<MangaCard> = emptyList(),
    val latest: List<MangaCard> = emptyList(),
    val newRelease: List<MangaCard> = emptyList()
)
