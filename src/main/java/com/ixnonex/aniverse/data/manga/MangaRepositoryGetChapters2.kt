/*
 * Loads a manga's chapter list by trying up to three sources in turn: a worker JSON endpoint, the
 * site's full chapter list page, and then the series page. It returns the first source that gives
 * a non-empty list, sorted the same way in every case. Each stage catches and logs its own
 * exception, so a network or parse failure moves on to the next stage instead of ending the call.
 * The cleaned id built at the start is shared by all three requests.
 */
package com.ixnonex.aniverse.data.manga

import okhttp3.Request
import org.json.JSONArray

internal suspend fun mangaRepositoryGetChapters2(mangaId: String): List<MangaChapter> {
    val cleanId = MangaRepository.cleanWeebId(mangaId)
    // A blank id returns an empty list before any network request is made.
    if (cleanId.isBlank()) return emptyList()

    // 1. Try Worker API
    try {
        val req = Request.Builder()
            .url("${MangaRepository.WORKER_ORIGIN}/?action=chapters&id=$cleanId")
            .header("Accept", "application/json")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .build()
        // use closes the response. The lambda yields the sorted list through return@use, or null
        // to mean the worker gave nothing usable, so that scraping still runs.
        val list = MangaRepository.client.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                val body = resp.body?.string().orEmpty()
                if (body.isNotBlank()) {
                    // A body that is not a JSON array throws here, and the catch below passes
                    // control on to HTML scraping.
                    val arr = JSONArray(body)
                    val out = mutableListOf<MangaChapter>()
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        val chapterId = MangaRepository.cleanChapterId(item.optString("chapterId"))
                        // A missing number falls back to the item's 1-based position, so the third
                        // item becomes "3".
                        val number = item.optString("number", "${i + 1}")
                        // Literal "null" text is treated the same as a blank field, so it never
                        // becomes a title.
                        val title = item.optString("title").ifBlank { null }.let { if (it.equals("null", true)) null else it }
                        val name = item.optString("name").ifBlank { null }.let { if (it.equals("null", true)) null else it }
                        // Only the present parts are joined for volume extraction. For example, a
                        // null title, number "12" and name "Vol 3" give "12 Vol 3".
                        val fallbackTitle = listOfNotNull(title, number, name).joinToString(" ")
                        val volume = MangaRepository.extractVolume(fallbackTitle, number).let { if (it.equals("null", true)) null else it }
                        val date = item.optString("releaseDate").ifBlank { null }.let { if (it.equals("null", true)) null else it }
                        val url = "https://weebcentral.com/chapters/$chapterId"
                        out += MangaChapter(
                            number = number,
                            title = title,
                            chapterId = chapterId,
                            releaseDate = date,
                            url = url,
                            source = "weebcentral",
                            volume = volume
                        )
                    }
                    if (out.isNotEmpty()) {
                        // Numeric numbers sort ascending, so "1.5" comes before "2". A non-numeric
                        // number such as "Extra" maps to Float.MAX_VALUE and goes last, and ties
                        // are ordered by the raw string.
                        return@use out.sortedWith(
                            compareBy<MangaChapter> { it.number.toFloatOrNull() ?: Float.MAX_VALUE }.thenBy { it.number }
                        )
                    }
                }
            }
            null
        }
        if (list != null) return list
    } catch (e: Exception) {
        android.util.Log.w("MangaRepository", "Worker getChapters failed: ${e.message}")
    }

    // 2. Client-side HTML scraping
    try {
        // Second stage: the full chapter list page is scraped whenever the worker failed or
        // returned no chapters.
        val listHtml = MangaRepository.fetchWeebHtml("/series/$cleanId/full-chapter-list")
        val listParsed = MangaRepository.parseChaptersFromHtml(listHtml)
        if (listParsed.isNotEmpty()) {
            return listParsed.sortedWith(
                compareBy<MangaChapter> { it.number.toFloatOrNull() ?: Float.MAX_VALUE }.thenBy { it.number }
            )
        }
    } catch (e: Exception) {
        android.util.Log.e("MangaRepository", "Client-side getChapters full-chapter-list failed: ${e.message}")
    }

    try {
        // Third stage: the series page is used when the full list page failed or parsed to
        // nothing.
        val seriesHtml = MangaRepository.fetchWeebHtml("/series/$cleanId")
        val seriesParsed = MangaRepository.parseChaptersFromHtml(seriesHtml)
        if (seriesParsed.isNotEmpty()) {
            return seriesParsed.sortedWith(
                compareBy<MangaChapter> { it.number.toFloatOrNull() ?: Float.MAX_VALUE }.thenBy { it.number }
            )
        }
    } catch (e: Exception) {
        android.util.Log.e("MangaRepository", "Client-side getChapters series page failed: ${e.message}")
    }

    // Reached only when all three stages failed or found no chapters.
    return emptyList()
}
