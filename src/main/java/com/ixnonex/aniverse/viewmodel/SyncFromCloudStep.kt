package com.ixnonex.aniverse.viewmodel

/**
 * Reload the in-memory state from local storage: storage data, manga history,
 * novel history (and its slug-to-last-chapter map), and manga bookmarks.
 */
internal fun syncFromCloudStep(model: MainViewModel) {
    // Runs before the history reads, matching the original order.
    model.refreshStorageData()
    model.mangaHistory = model.storage.getMangaHistory()
    model.novelHistoryList = model.storage.getNovelHistory()
    // Duplicate slugs keep the entry appearing last in the list.
    model.novelHistory = model.novelHistoryList.associate { it.slug to it.lastChapterSlug }
    model.mangaBookmarks = model.storage.getMangaBookmarks()
}
