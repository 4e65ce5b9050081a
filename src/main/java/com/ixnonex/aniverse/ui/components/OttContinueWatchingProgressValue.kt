/*
 * Returns the fixed progress value it was built with on every call.
 */
package com.ixnonex.aniverse.ui.components

private class OttContinueWatchingProgressValue(
    private val timelineProgress: Float
) : () -> Float {
    override fun invoke(): Float = timelineProgress
}
