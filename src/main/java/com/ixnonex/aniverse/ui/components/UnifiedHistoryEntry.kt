/*
 * Wraps anime, manga and novel history items in one sealed type that exposes a shared timestamp
 * and a key prefixed by media kind, so the three kinds can be handled as one list.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.novel.NovelHistoryItem

sealed class UnifiedHistoryEntry(val timestamp: Long, val key: String) {
    data class Anime(val data: WatchHistoryItem) : UnifiedHistoryEntry(data.timestamp, "anime_${data.animeId}")
    /**
     * Manga takes its timestamp from updatedAt.
     */
    data class Manga(val data: MangaHistoryItem) : UnifiedHistoryEntry(data.updatedAt, "manga_${data.mangaId}")
    data class Novel(val data: NovelHistoryItem) : UnifiedHistoryEntry(data.timestamp, "novel_${data.slug}")
}
