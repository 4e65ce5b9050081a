/*
 * Renders the downloaded manga at a list index as a card whose read callback already carries that
 * manga's ID.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixnonex.aniverse.data.download.DownloadedManga
import com.ixnonex.aniverse.ui.components.DownloadedMangaCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class DownloadsScreenMangaItemContent(
    private val items: List<DownloadedManga>,
    private val vm: MainViewModel,
    private val onReadMangaChapter: (String, String) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val manga = items[index]
        // Remembered per callback and manga, so recompositions reuse the lambda; mangaId "m1" with
        // chapter "c5" calls onReadMangaChapter("m1", "c5").
        DownloadedMangaCard(
            manga,
            vm,
            remember(onReadMangaChapter, manga) {
                { chId: String -> onReadMangaChapter(manga.mangaId, chId) }
            },
        )
    }
}
