/*
 * Click handler that opens a chapter in the reader. It reads the current manga id at click time
 * and passes it first to the read callback, with the chapter id second. Each id is first run
 * through its MangaRepository cleaning function.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaRepository

internal class MangaReadChapterClick(
    private val onReadChapter: (String, String) -> Unit,
    private val chapter: MangaChapter,
    private val currentMangaIdState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        onReadChapter(
            MangaRepository.cleanWeebId(currentMangaIdState.value),
            MangaRepository.cleanChapterId(chapter.chapterId)
        )
    }
}
