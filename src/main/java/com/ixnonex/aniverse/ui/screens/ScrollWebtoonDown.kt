/*
 * Animates the webtoon list 800 pixels further down, the step a right-zone tap triggers.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollWebtoonDown(verticalListState: LazyListState) {
    verticalListState.animateScrollBy(800f)
}
