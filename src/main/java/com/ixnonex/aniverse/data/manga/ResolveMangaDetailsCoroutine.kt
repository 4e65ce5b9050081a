package com.ixnonex.aniverse.data.manga

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Resolves the series id, info and chapters for a manga. Info and chapters are loaded in
 * parallel for the cleaned id; when either is missing, a title search picks another series
 * and its info and chapters are loaded instead.
 */
internal class ResolveMangaDetailsCoroutine(
    private val mangaId: String,
    private val titleFallback: String?,
) {
    /**
     * The returned id is the one the info and chapters belong to, which is the search result's id
     * after a fallback.
     */
    suspend operator fun invoke(
        scope: CoroutineScope,
    ): Triple<String, MangaInfo?, List<MangaChapter>> {
        val directId = MangaRepository.cleanWeebId(mangaId)

        val infoDeferred = scope.async { ResolveMangaDetailsInfoDeferred(directId).invoke() }
        val chaptersDeferred = scope.async {
            MangaRepository.getChapters(directId)
        }

        val info = infoDeferred.await()
        val chapters = chaptersDeferred.await()
        // Both info and a non-empty chapter list are required; either one missing triggers the
        // search fallback.
        if (info != null && chapters.isNotEmpty()) return Triple(directId, info, chapters)

        // The raw id is only used as a query when it is short and does not look generated.
        val title = titleFallback?.trim()?.takeIf { it.isNotBlank() }
            ?: MangaRepository.extractSlugTitle(mangaId)
            ?: if (directId.length < 20 &&
                !Regex("[0-9A-Z]{20,}", RegexOption.IGNORE_CASE).matches(directId)
            ) directId else null
        // Single-character queries are not searched; the direct results are returned even if
        // incomplete.
        if (title.isNullOrBlank() || title.length < 2) return Triple(directId, info, chapters)

        Log.d("MangaRepository", "Resolving manga '$mangaId' via search with query '$title'...")
        // A failed search is treated like no results, so the direct results are still returned.
        val searchResults = try {
            MangaRepository.search(title)
        } catch (e: Exception) {
            Log.w("MangaRepository", "Search resolution failed: ${e.message}")
            emptyList()
        }
        if (searchResults.isEmpty()) return Triple(directId, info, chapters)

        // An exact case-insensitive title match wins; otherwise the top-ranked result is taken.
        val best = searchResults.firstOrNull { it.title.equals(title, ignoreCase = true) }
            ?: searchResults.first()
        val resolvedId = MangaRepository.cleanWeebId(best.id)

        val fallbackInfoDeferred = scope.async { MangaRepository.getInfo(resolvedId) }
        val fallbackChaptersDeferred = scope.async { MangaRepository.getChapters(resolvedId) }
        val fallbackInfo = fallbackInfoDeferred.await()
        val fallbackChapters = fallbackChaptersDeferred.await()

        // Fallback results are returned as they are, even when they are also incomplete.
        return Triple(resolvedId, fallbackInfo, fallbackChapters)
    }
}
