/*
 * Wraps a bookmark toggle for one chapter as a no-argument callback. The active manga id and the
 * loaded info are read from Compose state when it is called, not when it is built.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.viewmodel.MainViewModel

class MangaBookmarkToggle(
    private val ch: MangaChapter,
    private val vm: MainViewModel,
    private val activeMangaIdState: MutableState<String>,
    private val infoState: MutableState<MangaInfo?>
) : () -> Unit {
    override fun invoke() {
        // While the info is still null, the title and type fall back to "Manga" and the poster is
        // passed as null.
        vm.toggleMangaBookmark(
            activeMangaIdState.value,
            infoState.value?.title ?: "Manga",
            infoState.value?.poster,
            infoState.value?.type ?: "Manga",
            "Chapter ${ch.number}",
            MangaBookmarkType.CHAPTER,
            ch.chapterId,
            ch.number
        )
    }
}
