package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Opens a recommended anime
internal class OpenRecommendationAction(
    private val vm: MainViewModel,
    private val recAnime: Anime
)  : () -> Unit {
    override fun invoke() {
        // Calls openDetail rather than openAnimeDetail, which the relation actions use.
        vm.openDetail(recAnime.id)
    }
}
