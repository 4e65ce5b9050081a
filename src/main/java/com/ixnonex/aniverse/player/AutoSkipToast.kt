/*
 * Clears the auto-skip toast after 2.2 seconds, but only if it still shows this skip's message, so
 * a newer toast is kept.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearAutoSkipToast(skipLabel: String, resumeToastText: MutableState<String?>) {
    delay(2_200L)
    if (resumeToastText.value == "Auto-skipped $skipLabel ⚡") {
        resumeToastText.value = null
    }
}
