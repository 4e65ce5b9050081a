/*
 * Sets the sync offset to the current position minus the cue start, so 12000 minus 10000 gives
 * 2000.
 */
package com.ixnonex.aniverse.player

import com.ixnonex.aniverse.data.SubtitleCue

private class SubSyncAction(
    private val currentPositionMs: Long,
    private val cue: SubtitleCue,
    private val onSubSyncChange: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSubSyncChange(currentPositionMs - cue.startMs)
    }
}
