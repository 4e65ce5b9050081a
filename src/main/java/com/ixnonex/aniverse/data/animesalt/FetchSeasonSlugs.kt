/*
 * Requests a post's season listing over an AJAX GET, passes the returned HTML to extractSlugs, and
 * yields an empty list on a non-success status or any thrown exception.
 */
package com.ixnonex.aniverse.data.animesalt

import okhttp3.Request

internal suspend fun fetchSeasonSlugs(seasonNum: Int, postId: String, cleanSlug: String, normalizedTitle: String): List<String> = try {
    val url = "https://animesalt.cx/wp-admin/admin-ajax.php?action=action_select_season&season=$seasonNum&post=$postId"
    val req = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
        .build()
    val res = AnimeSaltResolver.client.newCall(req).execute()
    // Only the failure path closes the response explicitly; on success, reading the body consumes
    // it.
    if (res.isSuccessful) {
        val html = res.body?.string().orEmpty()
        extractSlugs(cleanSlug, normalizedTitle, html)
    } else { res.close(); emptyList() }
} catch (_: Exception) {
    emptyList()
}
