/*
 * Handles one touch gesture on the video surface, from the first press to the release. When the
 * screen is locked, releasing the press only shows the unlock prompt. Otherwise a timer switches
 * playback to 2x while the finger is held still. Movement past the touch slop becomes a horizontal
 * seek drag, or a vertical drag for volume or brightness, applied live against values captured at
 * touch-down. On release the code restores the speed, commits the seek target, or treats the touch
 * as a tap. All state comes in as parameters, and the Ref arguments carry tap history from one
 * call to the next.
 */
package com.ixnonex.aniverse.player

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each call follows exactly one pointer, the first one down, and returns once it lifts. Double-tap
 * detection relies only on lastTapTime and lastTapX, which outlive the call.
 */
internal suspend fun AwaitPointerEventScope.handleCinePlayerGestures(
    context: Context,
    activity: Activity,
    scope: kotlinx.coroutines.CoroutineScope,
    lastTapTime: Ref.LongRef,
    lastTapX: Ref.FloatRef,
    singleTapJob: Ref.ObjectRef<Job?>,
    isInPip: MutableState<Boolean>,
    isScreenLocked: MutableState<Boolean>,
    showUnlockPrompt: MutableState<Boolean>,
    unlockPromptTimerKey: MutableIntState,
    currentPositionMs: MutableLongState,
    isPlaying: MutableState<Boolean>,
    isHolding2x: MutableState<Boolean>,
    exoPlayer: MutableState<ExoPlayer?>,
    playbackSpeed: MutableFloatState,
    durationMs: MutableLongState,
    swipeSeekDeltaMs: MutableLongState,
    swipeSeekTargetMs: MutableLongState,
    isSwipeSeeking: MutableState<Boolean>,
    currentVolumeFraction: MutableFloatState,
    showVolumeHud: MutableState<Boolean>,
    showBrightnessHud: MutableState<Boolean>,
    hudResetTrigger: MutableIntState,
    currentBrightnessFraction: MutableFloatState,
    controlsTimeoutKey: MutableIntState,
    doubleTapSide: MutableState<String?>,
    accumulatedSeekSeconds: MutableIntState,
    doubleTapTriggerKey: MutableIntState,
    resizeMode: MutableIntState,
    fitNotificationText: MutableState<String?>,
    showControls: MutableState<Boolean>,
) {
    // In picture-in-picture mode the function returns before waiting for any pointer event.
    if (isInPip.value) return
    try {
        // requireUnconsumed = false lets the gesture start even if another handler already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // While locked, movement is ignored. If the tracked pointer vanishes from the event
        // without a release, the loop exits and no prompt is shown.
        if (isScreenLocked.value) {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    try { change.consume() } catch (_: Exception) {}
                    showUnlockPrompt.value = true
                    // Incrementing the key gives observers a new value even when the prompt was
                    // already showing.
                    unlockPromptTimerKey.intValue++
                    break
                }
            }
            return
        }

        val startX = down.position.x
        val startY = down.position.y
        // The 0.45/0.55 split leaves a center band. For example, on a 1000 px wide surface, x >
        // 550 is right, x < 450 is left, and 450–550 is center, where a double tap changes the
        // resize mode.
        val isRightSide = startX > size.width * 0.55f
        val isLeftSide = startX < size.width * 0.45f
        var isSwipe = false
        val touchSlop = 14.dp.toPx()
        var gestureType = 0 // 1 = seek, 2 = volume, 3 = brightness
        // Start values are captured once, so each move sets an absolute value from the drag offset
        // instead of adding to the last move.
        val startPosMs = currentPositionMs.longValue
        val startVolFraction = PlayerGesturePlugin.getVolumeFraction(context)
        val startBrightnessFraction = PlayerGesturePlugin.getBrightnessFraction(activity)

        // This runs in a separate coroutine and reads the captured isSwipe flag. After 500 ms of
        // holding without a swipe, and only while playing, speed goes to 2x.
        val hold2xJob = scope.launch {
            delay(500)
            if (isPlaying.value && !isSwipe) {
                isHolding2x.value = true
                try { exoPlayer.value?.playbackParameters = PlaybackParameters(2.0f) } catch (_: Exception) {}
            }
        }

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // A missing change counts as a lift, so the gesture still finishes.
            if (change == null || !change.pressed) {
                hold2xJob.cancel()
                // Releasing after a 2x hold only restores the chosen speed. No tap or seek
                // handling follows.
                if (isHolding2x.value) {
                    try { exoPlayer.value?.playbackParameters = PlaybackParameters(playbackSpeed.floatValue) } catch (_: Exception) {}
                    isHolding2x.value = false
                    return
                }
                // During the drag only the target is updated. The real seek happens here, once, on
                // release.
                if (gestureType == 1 && isSwipeSeeking.value) {
                    try {
                        PlayerPlaybackPlugin.seekTo(exoPlayer.value, swipeSeekTargetMs.longValue)
                        currentPositionMs.longValue = swipeSeekTargetMs.longValue
                    } catch (_: Exception) {}
                    isSwipeSeeking.value = false
                    controlsTimeoutKey.intValue++
                    return
                }
                // A volume or brightness swipe skips this block and does nothing more on release.
                if (!isSwipe) {
                    val currentTime = System.currentTimeMillis()
                    // A second tap counts as a double tap within 340 ms and 140 px of the previous
                    // one. For example, a tap at 1000 ms, x = 300, followed by one at 1200 ms, x =
                    // 380, qualifies.
                    if (currentTime - lastTapTime.element < 340L && abs(startX - lastTapX.element) < 140f) {
                        // Cancelling the pending single-tap job stops a double tap from also
                        // toggling the controls.
                        singleTapJob.element?.cancel()
                        singleTapJob.element = null
                        // The double tap is recorded as the latest tap, so a quick third tap
                        // counts as another double tap.
                        lastTapTime.element = currentTime
                        lastTapX.element = startX
                        if (!isLeftSide && !isRightSide) {
                            // The modes cycle FIT → ZOOM → FILL → FIT. Any other mode falls back
                            // to FIT.
                            val nextMode = when (resizeMode.intValue) {
                                AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                            }
                            notifyFitChange(scope, resizeMode, fitNotificationText, nextMode)
                            controlsTimeoutKey.intValue++
                            return
                        }
                        exoPlayer.value?.let { player ->
                            try {
                                if (isRightSide) {
                                    PlayerPlaybackPlugin.seekBy(player, 10_000L)
                                    // Repeated double taps on the same side add up. For example,
                                    // tap, tap, tap on the right gives 10, then 20. Switching
                                    // sides resets the count to 10.
                                    if (doubleTapSide.value == "RIGHT") accumulatedSeekSeconds.intValue += 10 else accumulatedSeekSeconds.intValue = 10
                                    doubleTapSide.value = "RIGHT"
                                } else {
                                    PlayerPlaybackPlugin.seekBy(player, -10_000L)
                                    if (doubleTapSide.value == "LEFT") accumulatedSeekSeconds.intValue += 10 else accumulatedSeekSeconds.intValue = 10
                                    doubleTapSide.value = "LEFT"
                                }
                                doubleTapTriggerKey.intValue++
                                controlsTimeoutKey.intValue++
                                val triggerValue = doubleTapTriggerKey.intValue
                                scope.launch { clearDoubleTapAfterDelay(triggerValue, doubleTapTriggerKey, doubleTapSide, accumulatedSeekSeconds) }
                            } catch (_: Exception) {}
                        }
                    } else {
                        // A first tap is recorded and starts a delayed controls toggle, replacing
                        // any toggle still pending.
                        lastTapTime.element = currentTime
                        lastTapX.element = startX
                        singleTapJob.element?.cancel()
                        singleTapJob.element = scope.launch {
                            toggleControlsAfterDelay(showControls, controlsTimeoutKey)
                        }
                    }
                }
                return
            }
            val dx = change.position.x - startX
            // dy is inverted, so an upward drag is positive and raises volume or brightness.
            val dy = startY - change.position.y
            // Crossing the slop cancels the hold timer and undoes 2x if it already fired.
            if (!isSwipe && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                isSwipe = true
                hold2xJob.cancel()
                if (isHolding2x.value) {
                    try { exoPlayer.value?.playbackParameters = PlaybackParameters(playbackSpeed.floatValue) } catch (_: Exception) {}
                    isHolding2x.value = false
                }
                // The gesture kind is fixed once, when the swipe starts
                gestureType = when {
                    // A horizontal-dominant drag seeks. A vertical drag uses the half-width split,
                    // not the tap bands: right half for volume, left half for brightness.
                    abs(dx) > abs(dy) -> 1
                    startX > size.width / 2f -> 2
                    else -> 3
                }
            }
            if (isSwipe) {
                // Consuming the moves keeps other handlers from also reacting to the drag.
                try { change.consume() } catch (_: Exception) {}
                when (gestureType) {
                    1 -> {
                        val totalDuration = durationMs.longValue.coerceAtLeast(0L)
                        val availableWindow = if (totalDuration > 0) {
                            // The seek window is a third of the duration, capped at 3 minutes and
                            // floored at 1 minute. For example, 1,440,000 ms gives min(180,000,
                            // 480,000) = 180,000, and 120,000 ms gives 40,000, raised to 60,000.
                            // With an unknown duration the window is 90 seconds.
                            minOf(3 * 60_000L, totalDuration / 3).coerceAtLeast(60_000L)
                        } else 90_000L
                        val deltaRatio = (dx / size.width).coerceIn(-1f, 1f)
                        // A drag across the full width spans the full window. For example, with
                        // width 1000 and dx = 250, the delta is 0.25 × 180,000 = 45,000 ms
                        // forward.
                        val targetDelta = (availableWindow * deltaRatio).toLong()
                        // With a known duration the target is clamped to the media. Otherwise it
                        // is only kept from going negative.
                        val targetPos = if (totalDuration > 0) {
                            (startPosMs + targetDelta).coerceIn(0L, totalDuration)
                        } else {
                            (startPosMs + targetDelta).coerceAtLeast(0L)
                        }
                        swipeSeekDeltaMs.longValue = targetDelta
                        swipeSeekTargetMs.longValue = targetPos
                        isSwipeSeeking.value = true
                    }

                    2 -> {
                        // Dragging 60% of the height covers the full range. For example, with
                        // height 1000, a 300 px upward drag adds 0.5.
                        val newVolume = (startVolFraction + dy / (size.height * 0.6f)).coerceIn(0f, 1f)
                        PlayerGesturePlugin.setVolumeFraction(context, newVolume)
                        currentVolumeFraction.floatValue = newVolume
                        showVolumeHud.value = true
                        showBrightnessHud.value = false
                        // The trigger is bumped on every move, so the HUD key changes as long as
                        // the drag continues.
                        hudResetTrigger.intValue++
                    }

                    3 -> {
                        // The floor of 0.01 keeps brightness from reaching zero.
                        val newBrightness = (startBrightnessFraction + dy / (size.height * 0.6f)).coerceIn(0.01f, 1f)
                        PlayerGesturePlugin.setBrightnessFraction(activity, newBrightness)
                        currentBrightnessFraction.floatValue = newBrightness
                        showBrightnessHud.value = true
                        showVolumeHud.value = false
                        hudResetTrigger.intValue++
                    }
                }
            }
        }
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other exception
        // ends the gesture silently.
        throw ce
    } catch (_: Exception) {
    }
}
