/*
 * Holds the state for one pointer-input handler and passes each gesture to
 * handleCinePlayerGestures along with the Compose state holders the player screen supplies. The
 * three tap-tracking refs are created here rather than per call. That way the time, horizontal
 * position and pending job of the last tap carry over from one gesture to the next. Everything
 * else is passed through unchanged, so the detector keeps no player state of its own.
 */
package com.ixnonex.aniverse.player

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * One detector for a pointer-input block: it keeps the tap timing between gestures and runs
 * handleCinePlayerGestures for each one.
 */
internal class PlayerGestureDetector(
    private val context: Context,
    private val activity: Activity?,
    private val coroutineScope: CoroutineScope,
    dragStartPositionMs: Ref.LongRef,
    cumulativeDragFrac: Ref.FloatRef,
    lastDirection: Ref.ObjectRef<String?>,
    private val isInPip: MutableState<Boolean>,
    private val isScreenLocked: MutableState<Boolean>,
    private val showUnlockPrompt: MutableState<Boolean>,
    private val unlockPromptTimerKey: MutableIntState,
    private val currentPositionMs: MutableLongState,
    private val isPlaying: MutableState<Boolean>,
    private val isHolding2x: MutableState<Boolean>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val playbackSpeed: MutableFloatState,
    private val durationMs: MutableLongState,
    private val swipeSeekDeltaMs: MutableLongState,
    private val swipeSeekTargetMs: MutableLongState,
    private val isSwipeSeeking: MutableState<Boolean>,
    private val currentVolumeFraction: MutableFloatState,
    private val showVolumeHud: MutableState<Boolean>,
    private val showBrightnessHud: MutableState<Boolean>,
    private val hudResetTrigger: MutableIntState,
    private val currentBrightnessFraction: MutableFloatState,
    private val controlsTimeoutKey: MutableIntState,
    private val doubleTapSide: MutableState<String?>,
    private val accumulatedSeekSeconds: MutableIntState,
    private val doubleTapTriggerKey: MutableIntState,
    private val resizeMode: MutableIntState,
    private val fitNotificationText: MutableState<String?>,
    private val showControls: MutableState<Boolean>
) {
    // Mutable boxes rather than plain vars, so handleCinePlayerGestures can read and update them
    // in place through its parameters and the next call sees the new values.
    private val lastTapTime = Ref.LongRef()
    private val lastTapX = Ref.FloatRef()
    private val singleTapJob = Ref.ObjectRef<Job?>()

    // An extension on AwaitPointerEventScope, so it can only be called from inside a pointer-input
    // block; when no activity is given, context is cast to Activity, and that cast throws if the
    // context is not one.
    suspend fun AwaitPointerEventScope.handlePointerEvents() {
        handleCinePlayerGestures(
            context, activity ?: context as Activity, coroutineScope, lastTapTime, lastTapX, singleTapJob,
            isInPip, isScreenLocked, showUnlockPrompt, unlockPromptTimerKey, currentPositionMs, isPlaying,
            isHolding2x, exoPlayer, playbackSpeed, durationMs, swipeSeekDeltaMs, swipeSeekTargetMs,
            isSwipeSeeking, currentVolumeFraction, showVolumeHud, showBrightnessHud, hudResetTrigger,
            currentBrightnessFraction, controlsTimeoutKey, doubleTapSide, accumulatedSeekSeconds,
            doubleTapTriggerKey, resizeMode, fitNotificationText, showControls
        )
    }
}
