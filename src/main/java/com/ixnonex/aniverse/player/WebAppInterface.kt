/*
 * Exposes three @JavascriptInterface methods so WebView JavaScript can call Kotlin; each forwards
 * its arguments to an optional constructor callback and skips it when null.
 */
package com.ixnonex.aniverse.player

import android.webkit.JavascriptInterface

class WebAppInterface(
    private val onNextEpisode: (() -> Unit)?,
    private val onTimeUpdate: ((Double, Double) -> Unit)? = null,
    private val onPlayerEvent: ((String, Double, Double, Boolean) -> Unit)? = null
) {
    @JavascriptInterface
    fun onNextEpisode() {
        // The unqualified name here resolves to the constructor property, not to this method.
        onNextEpisode?.invoke()
    }

    @JavascriptInterface
    fun onTimeUpdate(currentTime: Double, duration: Double) {
        onTimeUpdate?.invoke(currentTime, duration)
    }

    @JavascriptInterface
    fun onPlayerEvent(event: String, currentTime: Double, duration: Double, isPaused: Boolean) {
        onPlayerEvent?.invoke(event, currentTime, duration, isPaused)
    }
}
