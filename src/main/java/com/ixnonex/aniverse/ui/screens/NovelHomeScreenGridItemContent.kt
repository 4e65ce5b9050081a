/*
 * Renders one novel grid cell by reading the novel at the given index and showing it as a grid
 * card. Clicking the card reports that novel's slug to the callback.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.ui.components.NovelGridCard

internal class NovelHomeScreenGridItemContent(
    private val items: List<NovelItem>,
    private val onNovelClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The list is read directly, so the index must lie within items.
        val item = items[index]
        NovelGridCard(
            item = item,
            onClick = { onNovelClick(item.slug) },
        )
    }
}
