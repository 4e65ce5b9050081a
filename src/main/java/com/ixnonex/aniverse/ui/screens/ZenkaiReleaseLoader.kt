package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import java.net.URL

// Fetches the release list for the changelogs overlay and clears the loading flag when done
internal fun loadZenkaiReleases(
    versions: MutableState<List<ZenkaiRelease>>,
    loading: MutableState<Boolean>
) {
    // Blocking network read, so this must run off the main thread.
    try {
        val url = URL("https://api.github.com/repos/example-dev/Zenkai/releases")
        val jsonArr = JSONArray(url.readText())
        val list = mutableListOf<ZenkaiRelease>()
        
        // Only the first six entries of the response are kept, in the order returned.
        val limit = minOf(jsonArr.length(), 6) // At most 6 releases
        for (i in 0 until limit) {
            val obj = jsonArr.getJSONObject(i)
            val tag = obj.optString("tag_name", "v1.0")
            val name = obj.optString("name", tag)
            val body = obj.optString("body", "Bug fixes and performance improvements.")
            // Shorter or missing timestamps yield an empty date rather than failing.
            val date = obj.optString("published_at", "").let { dStr ->
                if (dStr.length >= 10) dStr.substring(0, 10) else ""
            }
            
            // Download URL of the first asset, if any
            val assetsArr = obj.optJSONArray("assets")
            var downloadUrl: String? = null
            if (assetsArr != null && assetsArr.length() > 0) {
                val firstAsset = assetsArr.getJSONObject(0)
                // Only the first asset is used; releases without assets keep a null download link.
                downloadUrl = firstAsset.optString("browser_download_url", null)
            }
            
            list.add(ZenkaiRelease(tag, name, body, date, downloadUrl))
        }
        // Assigned once after the loop, so a parse error midway leaves the previous list in place.
        versions.value = list
    } catch (e: Exception) {
        // On failure the release list is left unchanged
    } finally {
        // Runs on success and failure alike, so the loading indicator always clears.
        loading.value = false
    }
}
