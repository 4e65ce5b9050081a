/*
 * Fills the reader's manga info and chapter list in the background from the repository, without
 * disturbing values that are already present.
 */
package com.ixnonex.aniverse.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.manga.MangaRepository

internal suspend fun resolveMangaMetadata(
    cleanM: String,
    titleFallback: String,
    info: MutableState<MangaInfo?>,
    chapters: MutableState<List<MangaChapter>>
) {
    try {
        val (_, fetchedInfo, fetchedChapters) = MangaRepository.resolveMangaDetails(cleanM, titleFallback)
        if (fetchedInfo != null) {
            // Fetched info only fills an empty slot and never replaces info that was already
            // loaded.
            if (info.value == null) info.value = fetchedInfo
        }
        if (fetchedChapters.isNotEmpty()) {
            // An empty fetch leaves the list alone, and a non-empty list is never overwritten.
            if (chapters.value.isEmpty()) chapters.value = fetchedChapters
        }
    } catch (e: Exception) {
        // Failures are logged as warnings and swallowed, so the reader keeps whatever it already
        // shows.
        Log.w("MangaReaderScreen", "Background metadata resolution: ${e.message}")
    }
}
