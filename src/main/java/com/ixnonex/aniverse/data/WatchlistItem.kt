/*
 * Holds one watchlist entry, keeping its status as a string id that is parsed into the enum each
 * time it is read.
 */
package com.ixnonex.aniverse.data

data class WatchlistItem(
    val animeId: Int,
    val title: String,
    val cover: String,
    val banner: String? = null,
    val score: Int? = null,
    val genres: List<String> = emptyList(),
    val episodes: Int? = null,
    val status: String = WatchlistStatus.PLAN_TO_WATCH.id,
    val progressEpisode: Int = 0,
    val releaseYear: String? = null,
    val customTags: List<String> = emptyList(),
    val addedAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Parsed anew on every access, so a stored "Plan-To-Watch" also yields PLAN_TO_WATCH.
     */
    val watchlistStatus: WatchlistStatus
        get() = WatchlistStatus.fromString(status)
}
