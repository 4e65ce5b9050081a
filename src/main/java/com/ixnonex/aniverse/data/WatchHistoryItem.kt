package com.ixnonex.aniverse.data

data class WatchHistoryItem(
    val animeId: Int,
    val title: String,
    val cover: String,
    val banner: String? = null,
    val lastEpisode: Int,
    val totalEpisodes: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val positionMs: Long = 0L,
    val durationMs: Long = 0L
) {
    /**
     * The title, or a placeholder when it is blank or the literal "null".
     */
    val displayTitle: String
        get() {
            // Matches "null" in any case, which can come from a null title turned into a string.
            val trimmed = title.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            return trimmed ?: "Unknown Anime"
        }
}
