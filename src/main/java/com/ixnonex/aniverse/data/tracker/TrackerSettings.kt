/*
 * Holds tracker sync preferences; both sync switches default to on.
 */
package com.ixnonex.aniverse.data.tracker

data class TrackerSettings(
    val isAutoSyncEnabled: Boolean = true,
    val syncOnEpisodeComplete: Boolean = true,
    val lastFullSyncTimestamp: Long = 0L
)
