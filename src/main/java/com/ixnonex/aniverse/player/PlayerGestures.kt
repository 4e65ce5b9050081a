/*
 * Installs the video player's touch handling on a pointer input scope. It builds one
 * PlayerGestureDetector from the caller's Compose states and the ExoPlayer holder. Then, for each
 * gesture, it runs the detector's handlePointerEvents. The detector gets the caller's state
 * objects themselves, not copies, so any change it makes is visible to everything else that reads
 * those states.
 */
package com.ixnonex.aniverse.player

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun PointerInputScope.playerGestures(
    context: Context,
    activity: Activity?,
    coroutineScope: CoroutineScope,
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
    showControls: MutableState<Boolean>
) {
    // These refs are created once per call, outside awaitEachGesture. So whatever the detector
    // stores in them carries over from one gesture to the next instead of starting fresh each
    // time.
    val dragStartPositionMs = Ref.LongRef()
    val cumulativeDragFrac = Ref.FloatRef()
    val lastDirection = Ref.ObjectRef<String?>()

    // The detector is built once, before the gesture loop, so every gesture is handled by the same
    // instance with the same state references.
    val gestureDetector = PlayerGestureDetector(
        context = context,
        activity = activity,
        coroutineScope = coroutineScope,
        dragStartPositionMs = dragStartPositionMs,
        cumulativeDragFrac = cumulativeDragFrac,
        lastDirection = lastDirection,
        isInPip = isInPip,
        isScreenLocked = isScreenLocked,
        showUnlockPrompt = showUnlockPrompt,
        unlockPromptTimerKey = unlockPromptTimerKey,
        currentPositionMs = currentPositionMs,
        isPlaying = isPlaying,
        isHolding2x = isHolding2x,
        exoPlayer = exoPlayer,
        playbackSpeed = playbackSpeed,
        durationMs = durationMs,
        swipeSeekDeltaMs = swipeSeekDeltaMs,
        swipeSeekTargetMs = swipeSeekTargetMs,
        isSwipeSeeking = isSwipeSeeking,
        currentVolumeFraction = currentVolumeFraction,
        showVolumeHud = showVolumeHud,
        showBrightnessHud = showBrightnessHud,
        hudResetTrigger = hudResetTrigger,
        currentBrightnessFraction = currentBrightnessFraction,
        controlsTimeoutKey = controlsTimeoutKey,
        doubleTapSide = doubleTapSide,
        accumulatedSeekSeconds = accumulatedSeekSeconds,
        doubleTapTriggerKey = doubleTapTriggerKey,
        resizeMode = resizeMode,
        fitNotificationText = fitNotificationText,
        showControls = showControls
    )

    // awaitEachGesture repeats for as long as this coroutine runs and waits for all pointers to
    // lift before starting the next gesture. with() makes the detector the receiver for
    // handlePointerEvents.
    awaitEachGesture {
        with(gestureDetector) {
            handlePointerEvents()
        }
    }
}
