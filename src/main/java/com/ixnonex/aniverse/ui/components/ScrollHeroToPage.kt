/*
 * Animates a pager to the given page, landing exactly on it with zero offset, over 550 ms with
 * fast-out-slow-in easing.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

suspend fun scrollHeroToPage(state: PagerState, page: Int) {
    // Suspends until the scroll ends, so callers must run it from a coroutine.
    state.animateScrollToPage(
        page = page,
        pageOffsetFraction = 0f,
        animationSpec = tween(durationMillis = 550, easing = FastOutSlowInEasing)
    )
}
