/*
 * For a season that is not the current one and has a positive target id, launches a TMDB details
 * fetch in the given scope and opens that id's anime detail.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.launch

// Season switch action
internal class SeasonSwitchAction(
    private val isCurrentSeason: Boolean,
    private val targetAnilistId: Int?,
    private val seasonSwitchScope: kotlinx.coroutines.CoroutineScope,
    private val vm: MainViewModel,
    private val anime: Anime
)  : () -> Unit {
    override fun invoke() {
        if (!isCurrentSeason) {
            val tid = targetAnilistId
            if (tid != null && tid > 0) {
                // The fetch is launched but not awaited, so navigation does not wait for it.
                seasonSwitchScope.launch { fetchTmdbDetails(tid, anime) }
                vm.openAnimeDetail(tid)
            }
        }
    }
}
