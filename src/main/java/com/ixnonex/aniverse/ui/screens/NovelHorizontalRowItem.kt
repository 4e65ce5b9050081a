/*
 * Draws one horizontal-row entry: each call looks up the novel at index i and shows it as a
 * NovelCard with a click handler.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.ui.components.NovelCard

class NovelHorizontalRowItem(
    private val items: List<NovelItem>,
    private val onNovelClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val novel = items[i]
        NovelCard(
            novel,
            remember(onNovelClick, novel) {
                NovelHorizontalRowClick(onNovelClick, novel)
            },
        )
    }
}
