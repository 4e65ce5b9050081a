/*
 * Waits 750 ms, then clears the double-tap side and the accumulated seek seconds, but only if no
 * newer tap has changed the trigger key.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetDoubleTapIndicator(
    curKey: Int,
    doubleTapTriggerKey: MutableIntState,
    doubleTapSide: MutableState<String?>,
    accumulatedSeekSeconds: MutableIntState,
) {
    delay(750)
    // A stale call does nothing: if the key was 3 when it started and is now 4, it leaves the
    // newer indicator alone.
    if (readDoubleTapTriggerKey(doubleTapTriggerKey) == curKey) {
        writeDoubleTapSide(doubleTapSide, null)
        writeAccumulatedSeekSeconds(accumulatedSeekSeconds, 0)
    }
}
