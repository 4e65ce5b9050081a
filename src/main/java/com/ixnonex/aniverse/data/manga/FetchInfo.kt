/*
 * Loads a manga's details by id in two tiers. The first tier is a JSON request to the worker
 * endpoint. If that gives no usable "info" object or throws, the second tier scrapes the series
 * page HTML with regexes. Both tiers fill a MangaInfo with the cleaned id and source
 * "weebcentral". The result is null only when the id cleans to blank or the scrape itself throws.
 */
package com.ixnonex.aniverse.data.manga

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MangaRepository.fetchInfo(mangaId: String): MangaInfo? {
    val cleanId = cleanWeebId(mangaId)
    // A blank cleaned id returns null before any network call.
    if (cleanId.isBlank()) return null

    try {
        val request = Request.Builder()
            .url("$WORKER_ORIGIN/?action=info&id=$cleanId")
            .header("Accept", "application/json")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .build()

        // A non-success status, a blank body or a missing "info" object does not return here;
        // control falls through to the scrape below.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                if (body.isNotBlank()) {
                    val json = JSONObject(body)
                    val info = json.optJSONObject("info")
                    if (info != null) {
                        val genres = mutableListOf<String>()
                        val genreArr = info.optJSONArray("genres")
                        if (genreArr != null) {
                            for (i in 0 until genreArr.length()) {
                                genres.add(genreArr.optString(i))
                            }
                        }
                        return MangaInfo(
                            id = cleanId,
                            title = info.optString("title", "Unknown"),
                            altTitle = info.optString("altTitle").takeIf { it.isNotBlank() },
                            poster = info.optString("poster").takeIf { it.isNotBlank() },
                            description = info.optString("description", ""),
                            type = info.optString("type", "Manga"),
                            status = info.optString("status").takeIf { it.isNotBlank() },
                            rating = info.optString("rating").takeIf { it.isNotBlank() },
                            genres = genres,
                            source = "weebcentral"
                        )
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any failure, including a malformed JSON body, is only logged, so the scrape still runs.
        Log.w("MangaRepository", "Worker getInfo failed: ${e.message}")
    }

    // Tier 2: client-side scrape of the series page
    return try {
        val html = fetchWeebHtml("/series/$cleanId")
        // The title comes from the first h1 in the page, tag-stripped; with no h1 it is "Unknown".
        val title = Regex("""<h1[^>]*>([\s\S]*?)</h1>""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.let { cleanHtmlText(it) } ?: "Unknown"
        // The poster is the first img with an absolute https src ending in jpg, jpeg, png or webp,
        // whichever image that is.
        val poster = Regex("""<img[^>]+src=["'](https://[^"']+\.(?:jpg|jpeg|png|webp))["'][^>]*>""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        val desc = Regex("""<(?:p|div)[^>]*class=["'][^"']*(?:description|synopsis)[^"']*["'][^>]*>([\s\S]*?)</(?:p|div)>""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.let { cleanHtmlText(it) } ?: ""
        val status = extractBetween(html, "<strong>Status:</strong>", "</")
        // The type falls back to "Manga" when it is missing or blank.
        val type = extractBetween(html, "<strong>Type:</strong>", "</")
            ?.takeIf { it.isNotBlank() } ?: "Manga"
        val genres = mutableListOf<String>()
        // Genre badges/buttons
        val genreRegex = Regex("""<div[^>]+class=["'][^"']*opacity-70[^"']*["'][^>]*>([\s\S]*?)</div>""", RegexOption.IGNORE_CASE)
        genreRegex.findAll(html).forEach { match ->
            val text = cleanHtmlText(match.groupValues[1])
            // Only short single-line texts count as genres, e.g. "Action" passes but a
            // 40-character blurb does not; duplicates are dropped later by distinct().
            if (text.isNotBlank() && text.length < 30 && !text.contains('\n')) genres.add(text)
        }

        // altTitle and rating are not passed on this path.
        MangaInfo(
            id = cleanId,
            title = title,
            poster = poster,
            description = desc,
            type = type,
            status = status?.takeIf { it.isNotBlank() },
            genres = genres.distinct(),
            source = "weebcentral"
        )
    } catch (e: Exception) {
        Log.e("MangaRepository", "Client-side getInfo failed: ${e.message}")
        // This is the only null returned after a network attempt.
        null
    }
}
