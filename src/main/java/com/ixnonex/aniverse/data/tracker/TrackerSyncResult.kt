/*
 * Tallies one sync run: entries pulled, local entries updated, and error messages.
 */
package com.ixnonex.aniverse.data.tracker

data class TrackerSyncResult(
    val totalPulled: Int = 0,
    val updatedLocal: Int = 0,
    val errors: List<String> = emptyList()
)
