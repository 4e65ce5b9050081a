/*
 * Converts status strings between the app's internal vocabulary and each tracker's, with one pair
 * of functions per tracker. Every function matches case-insensitively and maps any unrecognised
 * value to a planning status.
 */
package com.ixnonex.aniverse.data.tracker

/** Maps Zenkai-internal status strings to tracker-specific API strings and back. */
object TrackerStatusMapper {
    fun zenkaiToAniList(status: String) = when (status.lowercase()) {
        "watching"     -> "CURRENT"
        "completed"    -> "COMPLETED"
        "on_hold",
        "paused"       -> "PAUSED"
        "dropped"      -> "DROPPED"
        else           -> "PLANNING"
    }

    /**
     * Round trips are not exact: "paused" maps to PAUSED, which comes back as "on_hold".
     */
    fun aniListToZenkai(status: String?) = when (status?.uppercase()) {
        "CURRENT"   -> "watching"
        "COMPLETED" -> "completed"
        "PAUSED"    -> "on_hold"
        "DROPPED"   -> "dropped"
        else        -> "plan_to_watch"
    }

    fun zenkaiToMal(status: String) = when (status.lowercase()) {
        "watching"     -> "watching"
        "completed"    -> "completed"
        "on_hold",
        "paused"       -> "on_hold"
        "dropped"      -> "dropped"
        else           -> "plan_to_watch"
    }

    /**
     * A null status yields "plan_to_watch", the same as an unknown one.
     */
    fun malToZenkai(status: String?) = when (status?.lowercase()) {
        "watching"   -> "watching"
        "completed"  -> "completed"
        "on_hold"    -> "on_hold"
        "dropped"    -> "dropped"
        else         -> "plan_to_watch"
    }
}
