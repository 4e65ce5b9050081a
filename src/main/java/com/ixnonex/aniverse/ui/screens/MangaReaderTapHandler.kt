/*
 * Splits taps on the reader surface into three horizontal zones. The left 30% goes back, the right
 * 30% goes forward, and the middle toggles the HUD. In webtoon mode a side tap scrolls the
 * vertical list by a fixed 800 pixels. In other modes it animates the pager by one page, kept
 * within the page range. The scroll work is launched in the supplied scope, so the tap callback
 * returns at once.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixnonex.aniverse.data.manga.MangaReaderMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class MangaReaderTapHandler(
    private val scope: CoroutineScope,
    private val readModeState: MutableState<MangaReaderMode>,
    private val verticalListState: LazyListState,
    private val pagerState: PagerState,
    private val pagesState: MutableState<List<String>>,
    private val showHudState: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { pos ->
                val w = size.width.toFloat()
                if (w > 0) {
                    when {
                        // For example, on a view 1000 pixels wide, x below 300 means previous and
                        // x above 700 means next. Anything from 300 to 700 inclusive counts as the
                        // centre.
                        pos.x < w * 0.3f -> {
                            // Prev page
                            if (readModeState.value == MangaReaderMode.VERTICAL_WEBTOON) {
                                scope.launch { verticalListState.animateScrollBy(-800f) }
                            } else {
                                scope.launch { pagerState.animateScrollToPage(max(pagerState.currentPage - 1, 0)) }
                            }
                        }
                        pos.x > w * 0.7f -> {
                            // Next page
                            if (readModeState.value == MangaReaderMode.VERTICAL_WEBTOON) {
                                scope.launch { verticalListState.animateScrollBy(800f) }
                            } else {
                                // The upper bound is the last page index, and max(…, 0) keeps it
                                // from becoming -1 when the page list is empty.
                                scope.launch { pagerState.animateScrollToPage(min(pagerState.currentPage + 1, max(pagesState.value.size - 1, 0))) }
                            }
                        }
                        else -> {
                            // Center tap — show/hide HUD
                            showHudState.value = !showHudState.value
                        }
                    }
                } else {
                    showHudState.value = !showHudState.value
                }
            }
        )
    }
}
