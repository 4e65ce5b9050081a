/*
 * Animates back three items from the first visible one, clamped at 0: index 2 goes to 0.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollBackThreeItems(listState: LazyListState) {
    val idx = (listState.firstVisibleItemIndex - 3).coerceAtLeast(0)
    listState.animateScrollToItem(idx)
}
