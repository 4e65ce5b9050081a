/*
 * Handles picking a chapter from the chapter sheet as a no-argument callback. It saves progress,
 * closes the sheet, then switches to the chosen chapter.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaRepository

class MangaChapterSelectAction(
    private val saveCurrentProgress: () -> Unit,
    private val ch: MangaChapter,
    private val onSelectChapter: (String) -> Unit,
    private val showChapterSheetState: MutableState<Boolean>,
    private val activeChapterIdState: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        // Called before the active chapter id is replaced.
        saveCurrentProgress()
        showChapterSheetState.value = false
        // The same cleaned id goes to both the state and the callback, so the two always agree.
        val cleanId = MangaRepository.cleanChapterId(ch.chapterId)
        activeChapterIdState.value = cleanId
        onSelectChapter(cleanId)
    }
}
