/*
 * Action that seeks playback to the start time of the given subtitle cue.
 */
package com.ixnonex.aniverse.player

import com.ixnonex.aniverse.data.SubtitleCue

private class SeekToCueAction(
    private val onSeekTo: (Long) -> Unit,
    private val cue: SubtitleCue
) : () -> Unit {
    override fun invoke() {
        onSeekTo(cue.startMs)
    }
}
