/*
 * Turns taps on the reader into zoom, navigation or HUD changes by writing shared Compose state. A
 * double tap toggles between a 2.2x zoom and a reset to 1x with no pan offset. A single tap is
 * routed by its horizontal position to paging, to webtoon scrolling or to a HUD toggle. Navigation
 * is launched on the supplied coroutine scope because the helpers are suspend functions and tap
 * callbacks are not.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ixnonex.aniverse.data.manga.MangaReaderMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReaderTapHandler(
    private val readerScale: MutableFloatState,
    private val readerOffsetX: MutableFloatState,
    private val readerOffsetY: MutableFloatState,
    private val coroutineScope: CoroutineScope,
    private val readMode: MutableState<MangaReaderMode>,
    private val verticalListState: LazyListState,
    private val pagerState: PagerState,
    private val pages: MutableState<List<String>>,
    private val showHud: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { _ ->
                if (readerScale.floatValue > 1.1f) {
                    readerScale.floatValue = 1f
                    // Clearing the offsets recentres the page, as the transform handler also does
                    // once the scale drops to 1.05x or below.
                    readerOffsetX.floatValue = 0f
                    readerOffsetY.floatValue = 0f
                } else {
                    readerScale.floatValue = 2.2f
                }
            },
            onTap = { tapOffset ->
                handleTap(
                    this, coroutineScope, readMode, verticalListState,
                    pagerState, pages, showHud, tapOffset
                )
            }
        )
    }

    // The left and right quarters of the screen navigate; anywhere else toggles the HUD
    private fun handleTap(
        pointerScope: PointerInputScope,
        coroutineScope: CoroutineScope,
        readMode: MutableState<MangaReaderMode>,
        verticalListState: LazyListState,
        pagerState: PagerState,
        pages: MutableState<List<String>>,
        showHud: MutableState<Boolean>,
        tapOffset: Offset
    ) {
        val width = pointerScope.size.width.toFloat()
        // With zero width no zones can be computed, so the tap falls through to toggling the HUD.
        if (width > 0f) {
            val rightZone = width * 0.75f
            val leftZone = width * 0.25f
            // On a 1080 px wide area, for example, x below 270 is the left zone and x above 810 is
            // the right zone, and a tap from 270 to 810 toggles the HUD.
            if (tapOffset.x < leftZone) {
                // Webtoon mode scrolls the list by a fixed distance, and every other mode moves
                // the pager by one page.
                if (readMode.value == MangaReaderMode.VERTICAL_WEBTOON) {
                    coroutineScope.launch { scrollWebtoonUp(verticalListState) }
                } else {
                    coroutineScope.launch { goToPreviousPage(pagerState) }
                }
            } else if (tapOffset.x > rightZone) {
                if (readMode.value == MangaReaderMode.VERTICAL_WEBTOON) {
                    coroutineScope.launch { scrollWebtoonDown(verticalListState) }
                } else {
                    coroutineScope.launch { goToNextPage(pagerState, pages) }
                }
            } else {
                showHud.value = !showHud.value
            }
        } else {
            showHud.value = !showHud.value
        }
    }
}
