/*
 * Animates a pager to the given page index over 650 ms with fast-out-slow-in easing, ending with
 * zero offset; it differs from scrollHeroToPage only in this longer duration.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

suspend fun scrollHeroToTargetVirtual(state: PagerState, targetVirtual: Int) {
    // No wrapping or modulo is applied, so targetVirtual is used as the raw pager index.
    state.animateScrollToPage(
        page = targetVirtual,
        pageOffsetFraction = 0f,
        animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing)
    )
}
