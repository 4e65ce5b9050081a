/*
 * Fetches the latest published release as JSON, reads its tag, title, notes, date and first asset
 * link, and posts a ZenkaiRelease into the given state when the tag is newer than the built-in
 * version "1.5.3". Any failure leaves the state untouched.
 */
package com.ixnonex.aniverse

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.ui.screens.isNewerVersion
import java.net.URL
import org.json.JSONObject

internal suspend fun checkForUpdate(pendingUpdateRelease: MutableState<ZenkaiRelease?>) {
    try {
        val url  = "https://api.github.com/repos/sample-dev/sample-app/releases/latest"
        // Reads the whole response body as one string; a network or HTTP error throws here and is
        // swallowed by the catch.
        val json = URL(url).readText()
        val obj  = JSONObject(json)

        val tagName     = obj.optString("tag_name", "")
        // Falls back to the tag when the release has no name.
        val displayName = obj.optString("name", tagName)
        val body        = obj.optString("body", "")
        // Keep only the date part; shorter values are dropped entirely
        val publishedAt = obj.optString("published_at", "").let { if (it.length >= 10) it.substring(0, 10) else "" }

        // Pull the download URL from the first asset
        val assets      = obj.optJSONArray("assets")
        val downloadUrl = if (assets != null && assets.length() > 0)
            // Stays null when there are no assets or the first one has no download field.
            assets.getJSONObject(0).optString("browser_download_url", null)
        else null

        // Without a tag there is nothing to compare, so no update is posted.
        if (tagName.isBlank()) return

        if (isNewerVersion(tagName, "1.5.3")) {
            // Only a newer tag writes; an equal or older one leaves any earlier value as it was.
            pendingUpdateRelease.value =
                ZenkaiRelease(
                    tag         = tagName,
                    name        = displayName,
                    body        = body,
                    date        = publishedAt,
                    downloadUrl = downloadUrl,
                )
        }
    } catch (_: Exception) {
        // Silent fail — any error leaves no pending update
    }
}
