/*
 * Waits 2800 ms, then sets the resume toast text to null.
 */
package com.ixnonex.aniverse.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideResumeToastLater(resumeToastText: MutableState<String?>) {
    delay(2800)
    resumeToastText.value = null
}
