/*
 * Calls onNextEpisode only when remaining is in 1..1200, so a value of zero or below does nothing.
 */
package com.ixnonex.aniverse.player

internal fun notifyNextEpisodeIfDue(
    remaining: Long,
    onNextEpisode: () -> Unit
) {
    if (remaining in 1L..1200L) {
        onNextEpisode()
    }
}
