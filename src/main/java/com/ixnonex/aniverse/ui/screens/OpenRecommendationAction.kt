/*
 * Callback that opens the anime detail for the captured recommended anime through the view model.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Opens a recommended anime
internal class OpenRecommendationAction(
    private val vm: MainViewModel,
    private val recAnime: Anime
)  : () -> Unit {
    override fun invoke() {
        vm.openAnimeDetail(recAnime.id)
    }
}
