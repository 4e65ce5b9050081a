/*
 * Resets double-tap seek feedback 750 ms after a tap by clearing the side and setting the
 * accumulated seconds to 0.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearDoubleTapAfterDelay(
    curKey: Int,
    triggerKeyState: MutableIntState,
    doubleTapSideState: MutableState<String?>,
    accumulatedSeekState: MutableIntState
) {
    delay(750L)
    // This runs only if the key still equals curKey, so a call whose key has since changed does
    // nothing.
    if (readDoubleTapTriggerKey(triggerKeyState) == curKey) {
        writeDoubleTapSide(doubleTapSideState, null)
        writeAccumulatedSeekSeconds(accumulatedSeekState, 0)
    }
}
