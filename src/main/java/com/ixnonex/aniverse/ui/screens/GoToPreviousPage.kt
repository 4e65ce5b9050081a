/*
 * Animates the pager one page back, staying on page 0 when already there.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun goToPreviousPage(pagerState: PagerState) {
    val previous = (pagerState.currentPage - 1).coerceAtLeast(0)
    pagerState.animateScrollToPage(previous)
}
