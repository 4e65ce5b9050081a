/*
 * Animates the webtoon list 800 pixels back up, the step a left-zone tap triggers.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollWebtoonUp(verticalListState: LazyListState) {
    verticalListState.animateScrollBy(-800f)
}
