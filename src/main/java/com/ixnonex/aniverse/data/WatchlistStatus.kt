/*
 * Defines watchlist statuses, each with a stored id and a display label, plus separate lists for
 * filtering and for assigning, and a lenient parser from stored strings.
 */
package com.ixnonex.aniverse.data

enum class WatchlistStatus(val id: String, val label: String) {
    ALL("all", "All"),
    WATCHING("watching", "Watching"),
    PLAN_TO_WATCH("plan_to_watch", "Plan to Watch"),
    COMPLETED("completed", "Completed"),
    DROPPED("dropped", "Dropped"),
    REWATCHING("rewatching", "Rewatching");

    companion object {
        /**
         * Includes ALL for filtering; fromString never returns ALL.
         */
        val FILTERS: List<WatchlistStatus> = listOf(
            ALL,
            WATCHING,
            PLAN_TO_WATCH,
            COMPLETED,
            DROPPED,
            REWATCHING
        )

        /**
         * The filter list minus ALL: the statuses an item can hold.
         */
        val ASSIGNABLE: List<WatchlistStatus> = listOf(
            WATCHING,
            PLAN_TO_WATCH,
            COMPLETED,
            DROPPED,
            REWATCHING
        )

        // Unknown values, including "all", fall back to PLAN_TO_WATCH
        fun fromString(value: String?): WatchlistStatus {
            // Trims, lowercases and maps spaces and hyphens to underscores, so " Plan To-Watch "
            // matches plan_to_watch; null skips straight to the fallback.
            return when (
                value?.trim()
                    ?.lowercase()
                    ?.replace(" ", "_")
                    ?.replace("-", "_")
            ) {
                WATCHING.id -> WATCHING
                PLAN_TO_WATCH.id, "plantowatch" -> PLAN_TO_WATCH
                COMPLETED.id -> COMPLETED
                DROPPED.id -> DROPPED
                REWATCHING.id -> REWATCHING
                else -> PLAN_TO_WATCH
            }
        }
    }
}
