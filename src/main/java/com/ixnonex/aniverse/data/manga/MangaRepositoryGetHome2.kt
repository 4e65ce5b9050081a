/*
 * Builds the manga home screen data by trying three sources in turn: a worker JSON endpoint,
 * scraped HTML from the site root, and then a markdown rendering of the same page. The first
 * source that yields cards is returned, and each stage logs and swallows its own failure so the
 * next one runs. If every stage fails, a default MangaHome is returned.
 */
package com.ixnonex.aniverse.data.manga

import okhttp3.Request
import org.json.JSONObject

internal suspend fun mangaRepositoryGetHome2(): MangaHome {
    // 1. Try Worker API
    try {
        val req = Request.Builder()
            .url("${MangaRepository.WORKER_ORIGIN}/?action=home")
            .header("Accept", "application/json")
            .header("User-Agent", "Mozilla/5.0 Aniverse/1.0")
            .build()
        // The use block evaluates to null on an unsuccessful response, an empty body or an empty
        // result, so that the code falls through to scraping.
        val home = MangaRepository.client.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                val body = resp.body?.string().orEmpty()
                if (body.isNotBlank()) {
                    val obj = JSONObject(body)
                    val trending = MangaRepository.parseCardsArray(obj.optJSONArray("trending"))
                    val latest = MangaRepository.parseCardsArray(obj.optJSONArray("latest"))
                    val justAdded = MangaRepository.parseCardsArray(obj.optJSONArray("newRelease"))
                    // The worker result is accepted when trending or latest has cards. An empty
                    // newRelease is filled with the first 20 latest cards.
                    if (trending.isNotEmpty() || latest.isNotEmpty()) {
                        android.util.Log.d("MangaRepository", "Loaded home from Worker successfully: ${trending.size} trending, ${latest.size} latest")
                        MangaHome(trending, latest, justAdded.ifEmpty { latest.take(20) })
                    } else null
                } else null
            } else null
        }
        if (home != null) return home
    } catch (e: Exception) {
        android.util.Log.w("MangaRepository", "Worker getHome failed, falling back to client-side: ${e.message}")
    }

    // 2. Client-side HTML scraping
    try {
        val html = MangaRepository.fetchWeebHtml("/")
        val fromHtml = MangaRepository.parseSeriesCardsFromHtml(html)
        if (fromHtml.isNotEmpty()) {
            // The scraped cards are split in half. With 7 cards, half is 3, so trending gets 3
            // cards, latest gets 4, and newRelease repeats the first 16, which overlap trending.
            // With 1 card, coerceAtLeast keeps half at 1, which leaves latest empty.
            val half = (fromHtml.size / 2).coerceAtLeast(1)
            android.util.Log.d("MangaRepository", "Loaded home from client-side scraping: ${fromHtml.size} cards")
            return MangaHome(
                trending = fromHtml.take(half),
                latest = fromHtml.drop(half),
                newRelease = fromHtml.take(16)
            )
        }
    } catch (e: Exception) {
        android.util.Log.e("MangaRepository", "Client-side getHome failed: ${e.message}")
    }

    // 3. Last resort: Jina Markdown parser
    try {
        // Last stage: the markdown cards are split the same way as the HTML cards.
        val markdown = MangaRepository.fetchWeebMarkdown("/")
        val items = MangaRepository.parseSeriesCardsFromMarkdown(markdown)
        if (items.isNotEmpty()) {
            val half = (items.size / 2).coerceAtLeast(1)
            return MangaHome(
                trending = items.take(half),
                latest = items.drop(half),
                newRelease = items.take(16)
            )
        }
    } catch (e: Exception) {
        android.util.Log.e("MangaRepository", "Jina getHome failed: ${e.message}")
    }

    // Reached when all three stages failed or produced no cards.
    return MangaHome()
}
