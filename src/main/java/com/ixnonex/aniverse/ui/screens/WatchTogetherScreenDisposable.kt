/*
 * Effect result whose dispose does nothing, so leaving composition runs no cleanup.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class WatchTogetherScreenDisposable : DisposableEffectResult {
    override fun dispose() {}
}
