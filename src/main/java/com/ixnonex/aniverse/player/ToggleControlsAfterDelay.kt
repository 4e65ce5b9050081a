/*
 * After a 340 ms wait, flips showControls and increments controlsTimeoutKey, so each toggle
 * produces a new key value.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun toggleControlsAfterDelay(
    showControls: MutableState<Boolean>,
    controlsTimeoutKey: MutableIntState
) {
    delay(340L)
    writeShowControls(showControls, !readShowControls(showControls))
    writeControlsTimeoutKey(controlsTimeoutKey, readControlsTimeoutKey(controlsTimeoutKey) + 1)
}
