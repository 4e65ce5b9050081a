/*
 * Click handler that starts a chapter download through the view model. It reads the manga id and
 * loaded info from Compose state when the click happens, not when the handler is built, so it
 * sends their latest values.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class OnChapterDownloadClick(
    private val isDownloaded: Boolean,
    private val viewModel: MainViewModel,
    private val chapter: MangaChapter,
    private val currentMangaIdState: MutableState<String>,
    private val infoState: MutableState<MangaInfo?>
) : Function0<Unit> {
    override fun invoke() {
        // An already-downloaded chapter makes the click do nothing. The chapter title is built
        // from the chapter number, so number 5 is sent as "Chapter 5".
        if (!isDownloaded) {
            // Without loaded info the manga id stands in for the title
            viewModel.downloadMangaChapter(
                mangaId = currentMangaIdState.value,
                mangaTitle = infoState.value?.title ?: currentMangaIdState.value,
                mangaPoster = infoState.value?.poster ?: "",
                chapterId = chapter.chapterId,
                chapterTitle = "Chapter ${chapter.number}"
            )
        }
    }
}
