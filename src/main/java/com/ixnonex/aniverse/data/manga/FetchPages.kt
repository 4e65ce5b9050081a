/*
 * Resolves a chapter's page image URLs by trying four sources in order: worker JSON, the HTMX
 * images endpoint, the full chapter page, then a markdown fetch. The first non-empty list wins.
 * Each tier catches and logs its own exceptions, so a failure moves on to the next tier. An empty
 * list means the id cleaned to blank or every tier came up empty.
 */
package com.ixnonex.aniverse.data.manga

import android.util.Log
import okhttp3.Request

internal suspend fun MangaRepository.fetchPages(chapterId: String): List<String> {
    val cleanCId = cleanChapterId(chapterId)
    if (cleanCId.isBlank()) return emptyList()

    try {
        val request = Request.Builder()
            .url("$WORKER_ORIGIN/?action=pages&chapterId=$cleanCId")
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .build()

        // A non-success status, a blank body or zero parsed pages falls through to the next tier.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                if (body.isNotBlank()) {
                    val pages = parsePagesFromBody(body)
                    if (pages.isNotEmpty()) {
                        Log.d("MangaRepository", "Loaded ${pages.size} pages from Worker for $cleanCId")
                        return pages
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.w("MangaRepository", "Worker getPages failed: ${e.message}")
    }

    // Tier 2: client-side HTMX fetch for image URLs directly
    try {
        val path = "/chapters/$cleanCId/images?is_prev=False&current_page=0&reading_style=long_strip"
        // These headers mark the call as an HTMX request, asking for the image fragment rather
        // than a full page.
        val html = fetchWeebHtml(path, mapOf("HX-Request" to "true", "X-Requested-With" to "XMLHttpRequest"))
        val pages = parsePageImagesFromHtml(html)
        if (pages.isNotEmpty()) {
            Log.d("MangaRepository", "Loaded ${pages.size} pages from client-side HTMX for $cleanCId")
            return pages
        }
    } catch (e: Exception) {
        Log.e("MangaRepository", "Client-side getPages HTMX failed: ${e.message}")
    }

    // scrape chapter page
    try {
        // The full chapter HTML goes through the same image parser as the fragment.
        val chapterHtml = fetchWeebHtml("/chapters/$cleanCId")
        val chapterPages = parsePageImagesFromHtml(chapterHtml)
        if (chapterPages.isNotEmpty()) {
            Log.d("MangaRepository", "Loaded ${chapterPages.size} pages from chapter page scrape for $cleanCId")
            return chapterPages
        }
    } catch (e: Exception) {
        Log.e("MangaRepository", "Client-side getPages chapter page failed: ${e.message}")
    }

    try {
        val markdown = fetchWeebMarkdown("/chapters/$cleanCId")
        // The markdown text reuses the HTML image parser; unlike the other tiers, success here is
        // not logged.
        val markdownPages = parsePageImagesFromHtml(markdown)
        if (markdownPages.isNotEmpty()) return markdownPages
    } catch (e: Exception) {
        Log.e("MangaRepository", "Jina getPages failed: ${e.message}")
    }
    return emptyList()
}
