/*
 * Stops the APNG drawable, if present, when the Compose effect is disposed.
 */
package com.ixnonex.aniverse.ui.components.decorations

import androidx.compose.runtime.DisposableEffectResult

import com.github.penfeizhou.animation.apng.APNGDrawable

private class ApngStreakFlameDisposable(private val d: APNGDrawable?) : DisposableEffectResult {
    override fun dispose() {
        // Swallows any error from stop so disposal cannot throw.
        try {
            d?.stop()
        } catch (_: Throwable) {
        }
    }
}
