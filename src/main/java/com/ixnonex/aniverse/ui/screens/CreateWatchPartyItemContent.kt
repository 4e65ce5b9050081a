/*
 * Renders one tappable cell of a horizontal anime picker as a cropped cover with a one-line title,
 * in the shape of a lazy list's per-index item-content lambda. Tapping a cell writes that anime
 * into the shared selected-anime state and empties both the search results and the query string,
 * which the caller also holds. Every cell reads the selected-anime state while composing, so
 * changing the selection redraws the highlight border on the cells.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime

internal class CreateWatchPartyItemContent(
    private val items: List<Anime>,
    private val selectedAnimeState: MutableState<Anime?>,
    private val searchResultsState: MutableState<List<Anime>>,
    private val searchQueryState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so the count given to it must match items.size, or
        // this lookup throws.
        val anime = items[index]
        Column(
            modifier = Modifier
                .width(70.dp)
                .clickable {
                    // Select the anime and clear the search
                    selectedAnimeState.value = anime
                    searchResultsState.value = emptyList()
                    searchQueryState.value = ""
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The selected cell is matched by id, not by instance, so a different Anime object
            // with the same id is still outlined. Unselected cells get a zero-width transparent
            // border with the same 8dp shape as the clip.
            AsyncImage(
                model = anime.cover,
                contentDescription = anime.title,
                modifier = Modifier
                    .size(65.dp, 85.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(
                        width = if (selectedAnimeState.value?.id == anime.id) 2.dp else 0.dp,
                        color = if (selectedAnimeState.value?.id == anime.id) Color.White else Color.Transparent,
                        shape = RoundedCornerShape(8.dp),
                    ),
                contentScale = ContentScale.Crop,
            )
            // Long titles are cut to one ellipsized line to fit the 70dp column.
            Text(
                text = anime.title,
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
