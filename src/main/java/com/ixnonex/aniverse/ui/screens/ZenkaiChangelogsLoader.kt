/*
 * Fetches the GitHub release list, maps each JSON entry to a ZenkaiRelease and writes the list and
 * the first entry's tag into the caller's Compose states. Any fetch or parse failure instead sets
 * one built-in release and leaves latestTag unchanged. isLoading is cleared in every case.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import java.net.URL

import org.json.JSONArray

suspend fun loadZenkaiChangelogs(
    releases: MutableState<List<ZenkaiRelease>>,
    latestTag: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val url = URL("https://api.github.com/repos/example-user/Zenkai/releases")
        val jsonString = url.readText()
        val jsonArray = JSONArray(jsonString)
        val parsed = mutableListOf<ZenkaiRelease>()

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val tag = obj.optString("tag_name", "")
            val name = obj.optString("name", tag)
            val body = obj.optString("body", "No release notes available.")
            val dateRaw = obj.optString("published_at", "")
            // Keeps the first ten characters, which is the YYYY-MM-DD part of an ISO 8601
            // timestamp; a missing value stays empty.
            val date = dateRaw.take(10)

            val assets = obj.optJSONArray("assets")
            var assetUrl: String? = null
            // Only the first asset's download URL is kept, and a release with no assets gets null.
            if (assets != null && assets.length() > 0) {
                assetUrl = assets.getJSONObject(0).optString("browser_download_url")
            }
            parsed.add(ZenkaiRelease(tag, name, body, date, assetUrl))
        }

        releases.value = parsed
        // The first parsed entry's tag is taken as the latest, and an empty list gives an empty
        // string.
        latestTag.value = parsed.firstOrNull()?.tag ?: ""
    } catch (e: Exception) {
        // Offline fallback when the release list can't be fetched or parsed
        releases.value = listOf(
            ZenkaiRelease(
                "v1.1.2",
                "Zenkai v1.1.2",
                "• Added multi audio streams with AnimeSalt\n• Designed new UI with centered navbar & right floating logo\n• Fixed trailer iframe player and added background video playback in details page",
                "2026-09-07",
                "https://github.com/example-user/Zenkai/releases/latest/download/ZENKAI.apk"
            )
        )
    } finally {
        isLoading.value = false
    }
}
