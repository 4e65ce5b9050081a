/*
 * Jumps the reader straight to a page index with no animation. The current read mode, checked at
 * call time, decides whether the vertical list or the pager moves.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.manga.MangaReaderMode
import kotlinx.coroutines.CoroutineScope

class MangaReaderPageJump(
    private val verticalListState: LazyListState,
    private val page: Int,
    private val pagerState: PagerState,
    private val readModeState: MutableState<MangaReaderMode>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (readModeState.value == MangaReaderMode.VERTICAL_WEBTOON) {
            // In webtoon mode the page index is used directly as the list item index.
            verticalListState.scrollToItem(page)
        } else {
            pagerState.scrollToPage(page)
        }
    }
}
