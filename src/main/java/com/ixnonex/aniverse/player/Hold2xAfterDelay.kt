/*
 * After a 380 ms wait, switches playback to 2x speed and marks the hold active, but only if no
 * drag happened and playback is still running.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun hold2xAfterDelay(
    hasDragged: Ref.BooleanRef,
    isPlaying: MutableState<Boolean>,
    isHolding2x: MutableState<Boolean>,
    exoPlayer: MutableState<ExoPlayer?>
) {
    delay(380L)
    if (!hasDragged.element && readIsPlaying(isPlaying)) {
        writeIsHolding2x(isHolding2x, true)
        try {
            // A null player is skipped, and any exception from the speed change is ignored.
            exoPlayer.value?.setPlaybackParameters(PlaybackParameters(2f))
        } catch (_: Exception) {}
    }
}
