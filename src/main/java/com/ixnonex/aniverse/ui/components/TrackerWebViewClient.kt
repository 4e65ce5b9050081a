/*
 * Watches WebView navigations for URLs carrying an access_token or a code parameter and passes the
 * extracted value to the matching callback. Both overrides send URLs to handleIntercept, but only
 * shouldOverrideUrlLoading uses its result. The token check runs first, so a URL holding both
 * yields only the token when that callback is set.
 */
package com.ixnonex.aniverse.ui.components

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class TrackerWebViewClient(
    private val onTokenIntercepted: ((String) -> Unit)?,
    private val onCodeIntercepted: ((String) -> Unit)?
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes an empty string, which matches neither check and returns false.
        val checkUrl = request?.url?.toString() ?: ""
        return handleIntercept(checkUrl)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url != null) {
            // The result is ignored here, so the page keeps loading even when a callback fires.
            handleIntercept(url)
        }
    }

    private fun handleIntercept(checkUrl: String): Boolean {
        if (checkUrl.contains("access_token=") && onTokenIntercepted != null) {
            // Example: "...#access_token=abc&expires=3" gives "abc"; a value at the end of the URL
            // is taken whole.
            val token = checkUrl.substringAfter("access_token=").substringBefore("&").substringBefore("#")
            if (token.isNotBlank()) {
                onTokenIntercepted.invoke(token)
                return true
            }
        }

        if (Regex("[?&#]code=").containsMatchIn(checkUrl) && onCodeIntercepted != null) {
            // The regex requires code= to follow ?, & or #, so a name such as auth_code= does not
            // match; a blank value falls through to false.
            val code = Regex("[?&#]code=([^&#]*)").find(checkUrl)?.groupValues?.get(1) ?: ""
            if (code.isNotBlank()) {
                onCodeIntercepted.invoke(code)
                return true
            }
        }
        return false
    }
}
