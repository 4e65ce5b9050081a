/*
 * Draws one recommended anime as a poster card 134 dp wide, and clicking it passes the vm and that
 * anime to OpenRecommendationAction.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.components.OttPosterCard
import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class RecommendedAnimeItem(
    private val items: List<Anime>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val anime = items[index]
        // The click action is remembered with vm and anime as keys, so it is built again only when
        // one of them changes between recompositions.
        OttPosterCard(
            anime = anime,
            modifier = Modifier.width(134.dp),
            onClick = remember(vm, anime) { OpenRecommendationAction(vm, anime) },
        )
    }
}
