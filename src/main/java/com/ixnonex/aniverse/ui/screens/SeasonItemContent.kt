/*
 * Draws one season pill in a lazy row: it resolves which AniList id the season maps to, decides
 * whether that season is the one currently shown, and styles and wires the pill to match. TMDB
 * details come through shared mutable state, so a new tmdbId re-runs the lookup. The click handler
 * is built from the selection result and the mapped id, so both must be computed before it.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.mapping.AniBridgeResolver
import com.ixnonex.aniverse.data.tmdb.TmdbDetails
import com.ixnonex.aniverse.data.tmdb.TmdbSeasonInfo
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.viewmodel.MainViewModel

import kotlinx.coroutines.CoroutineScope

internal data class SeasonItemContent(
    private val items: List<TmdbSeasonInfo>,
    private val anime: Anime,
    private val seasonSwitchScope: CoroutineScope,
    private val vm: MainViewModel,
    private val tmdbDetails: MutableState<TmdbDetails?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val season = items[i]
        val seasonNumber = season.seasonNumber
        // Reading tmdbDetails.value during composition subscribes this pill to that state, so a
        // details update recomposes it.
        val td = tmdbDetails.value
        val seasonTmdbId = td?.tmdbId

        // The lookup is keyed on season number and TMDB id, so it runs again only when one of them
        // changes; with no details loaded the result is null. Example: if season 2 maps to
        // anime.id, S2 is selected; with no mapping for any season, S1 is selected.
        val seasonAnimeId = remember(seasonNumber, seasonTmdbId) {
            tmdbDetails.value?.let { ttd ->
                AniBridgeResolver.findAnilistIdForTmdb(ttd.tmdbId, season.seasonNumber)
            }
        }
        // Without a mapped AniList id, season 1 counts as the current one
        val isSelected = seasonAnimeId == anime.id || (seasonAnimeId == null && season.seasonNumber == 1)

        // Selected pills reuse selectedBg as their border colour, while unselected ones get a
        // separate border colour.
        val selectedBg = Color(0xFFFF1E27)
        val selectedFg = Color.White
        val unselectedBg = Color(0x18FFFFFF)
        val unselectedFg = Color(0xFFCBD5E1)
        val unselectedBorder = Color(0x22FFFFFF)

        // Keyed on every input SeasonSwitchAction receives, so the handler is rebuilt whenever one
        // of them changes.
        val onSeasonClick = remember(isSelected, seasonAnimeId, seasonSwitchScope, anime, vm) {
            SeasonSwitchAction(isSelected, seasonAnimeId, seasonSwitchScope, vm, anime)
        }

        // Clip comes before background and border so both follow the pill shape; padding comes
        // after clickable, so the padded area also takes clicks.
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(if (isSelected) selectedBg else unselectedBg)
                .border(1.dp, if (isSelected) selectedBg else unselectedBorder, ottPillShape)
                .clickable(
                    onClick = onSeasonClick
                )
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "S${season.seasonNumber}",
                    color = if (isSelected) selectedFg else unselectedFg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // A count of zero or less shows only the S label; for example, an episodeCount of
                // 12 adds "(12 eps)" after a 6 dp gap.
                if (season.episodeCount > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "(${season.episodeCount} eps)",
                        color = if (isSelected) selectedFg.copy(alpha = 0.85f) else ottTextMuted,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
