/*
 * Animates the pager one page forward but never past the last index, and an empty page list clamps
 * the target to page 0.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun goToNextPage(
    pagerState: PagerState,
    pages: MutableState<List<String>>
) {
    val next = (pagerState.currentPage + 1).coerceAtMost((pages.value.size - 1).coerceAtLeast(0))
    pagerState.animateScrollToPage(next)
}
