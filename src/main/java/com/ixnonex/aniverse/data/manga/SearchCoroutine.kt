/*
 * Tries three search sources in turn and returns the first non-empty card list. Each stage has its
 * own try/catch, so a failure is only logged and the next stage runs. The query is trimmed and
 * encoded once, and all three stages share it.
 */
package com.ixnonex.aniverse.data.manga

import android.util.Log
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * Series search: the worker first, then the site's HTML search page, then the Jina markdown
 * rendering of that page. Returns an empty list when every source fails or finds nothing.
 */
internal class SearchCoroutine(private val query: String) {
    suspend operator fun invoke(): List<MangaCard> {
        val trimmed = query.trim()
        // Blank or whitespace-only queries return before any network call.
        if (trimmed.isBlank()) return emptyList()

        // URLEncoder uses form encoding, so a space becomes "+". The same encoded text is put into
        // all three URLs.
        val textEncoded = URLEncoder.encode(trimmed, "UTF-8")

        // Worker search
        try {
            val url = "${MangaRepository.WORKER_ORIGIN}/?action=search&q=$textEncoded"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "Mozilla/5.0 Aniverse/1.0")
                .build()
            // execute() is synchronous, and use closes the response even when the lambda returns
            // early.
            MangaRepository.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    if (body.isNotBlank()) {
                        // A body that is not valid JSON throws here and is caught below, so the
                        // HTML stage runs next.
                        val root = JSONObject(body)
                        val cards = MangaRepository.parseCardsArray(root.optJSONArray("results"))
                        // An empty results array falls through to the next stage, as does a
                        // non-2xx response or a blank body.
                        if (cards.isNotEmpty()) return cards
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MangaRepository", "Worker search failed: ${e.message}")
        }

        // Fallback direct HTML
        try {
            val path = "/search/data?text=$textEncoded" +
                "&sort=Best+Match&order=Descending&official=Any&anime=Any&adult=Any" +
                "&display_mode=Full+Display"
            val html = MangaRepository.fetchWeebHtml(path)
            val cards = MangaRepository.parseSeriesCardsFromHtml(html)
            if (cards.isNotEmpty()) return cards
        } catch (e: Exception) {
            Log.e("MangaRepository", "Client-side search failed: ${e.message}")
        }

        // Fallback Jina markdown
        try {
            val path = "/search/data?text=$textEncoded" +
                "&sort=Best+Match&order=Descending&official=Any&anime=Any&adult=Any" +
                "&display_mode=Full+Display"
            val markdown = MangaRepository.fetchWeebMarkdown(path)
            val cards = MangaRepository.parseSeriesCardsFromMarkdown(markdown)
            if (cards.isNotEmpty()) return cards
        } catch (e: Exception) {
            Log.e("MangaRepository", "Jina search failed: ${e.message}")
        }

        // Reached only when every stage threw or produced no cards.
        return emptyList()
    }
}
