/*
 * Builds the novel tab as one three-column lazy grid. Headers, chips and horizontal rows are
 * full-span items, and only the novel cards fill single cells. A local query calls
 * model.searchNovels on each keystroke. While the query is non-blank, the grid holds only the
 * search bar, an optional spinner and the results, then returns early. Otherwise it stacks source
 * chips, genre chips, continue reading, loading and error states, the top 10, popular, latest and
 * light novels, and it skips each list section whose data is empty. Two grid extensions at the end
 * add a titled horizontal row or a run of grid cards.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.ui.components.OttSectionHeader
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * "All" comes first. When it is selected, the Popular row uses its default subtitle instead of the
 * genre name.
 */
private val novelGenres = listOf("All", "Light Novel", "Action", "Adventure", "Fantasy", "Romance", "Martial Arts", "Comedy", "Drama", "Mystery")

/**
 * Novel tab: search, source and genre chips, the continue-reading row, the top-10 rankings, the
 * popular and latest rows and the light-novel grid. A non-blank query shows the search results in
 * the grid instead.
 */
@Composable
fun NovelHomeScreen(
    model: MainViewModel,
    onNovelClick: (String) -> Unit,
    onNovelReaderOpen: (String, String) -> Unit,
    onDownloads: () -> Unit,
) {
    // Held only in this composable. The model learns the query solely through the searchNovels
    // calls.
    var query by remember { mutableStateOf("") }
    // Spans the whole line, which is 3 cells with GridCells.Fixed(3).
    val fullSpan: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().background(ottBg),
        contentPadding = PaddingValues(bottom = 90.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item(span = fullSpan) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, end = 8.dp, top = 64.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; model.searchNovels(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Search novels", color = ottTextSecondary) },
                    leadingIcon = `ComposableSingletons$NovelHomeScreenKt`.searchIcon,
                    trailingIcon = if (query.isNotEmpty()) {
                        { IconButton(onClick = { query = ""; model.searchNovels("") }, content = `ComposableSingletons$NovelHomeScreenKt`.clearIcon) }
                    } else null,
                    singleLine = true,
                    shape = ottPillShape
                )
                IconButton(onClick = onDownloads, content = `ComposableSingletons$NovelHomeScreenKt`.downloadsIcon)
            }
        }
        // A blank query such as "   " still shows the home sections, although the field keeps the
        // spaces.
        if (query.isNotBlank()) {
            if (model.novelSearchLoading) {
                item(span = fullSpan) { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ottPrimary) } }
            }
            // The search results fill single cells, three to a line. return@LazyVerticalGrid then
            // stops all home sections from being added.
            novelGrid(model.novelSearchResults, onNovelClick)
            return@LazyVerticalGrid
        }
        item(span = fullSpan) {
            val sources = NovelSource.values()
            // Rebuilt only when the active source changes, so the chips reflect the current
            // selection.
            val chip = remember(model.activeNovelSource) { SourceChipContent(sources, model.activeNovelSource, model::setNovelSource) }
            Row(modifier = Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                sources.indices.forEach { chip(it) }
            }
        }
        item(span = fullSpan) {
            val chip = remember(model.selectedNovelGenre) {
                // A null genre from the chip content is ignored. Any other genre goes to
                // filterNovelsByGenre.
                NovelGenreChipsItemContent(novelGenres, model.selectedNovelGenre) { it?.let(model::filterNovelsByGenre) }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by genre name, which relies on the names in novelGenres being distinct.
                items(novelGenres.size, key = { novelGenres[it] }) { chip(this, it) }
            }
        }
        if (model.novelHistoryList.isNotEmpty()) {
            item(span = fullSpan) {
                val history = model.novelHistoryList
                // The card builder is rebuilt only when the history list changes. Tapping a card
                // opens the reader through the read action.
                val card = remember(history) { NovelHistoryItemContent(history) { NovelContinueReadingRowReadAction(onNovelReaderOpen, it)() } }
                Column {
                    OttSectionHeader("Continue Reading", "Pick up where you left off")
                    LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(history.size) { i ->
                            Box {
                                card(this@items, i)
                                // The remove button overlays the card's top-left corner and passes
                                // that history entry to removeNovelHistory.
                                IconButton(
                                    onClick = NovelContinueReadingRowRemoveAction(model::removeNovelHistory, history[i]),
                                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp).size(22.dp).clip(CircleShape).background(Color(0xAA000000))
                                ) { Icon(Icons.Default.Close, "Remove", Modifier.size(12.dp), Color.White) }
                            }
                        }
                    }
                }
            }
        }
        // The full-width spinner shows only while loading with both rankings and popular empty, so
        // a reload with data already present keeps the content visible.
        if (model.novelHomeLoading && model.novelRankings.isEmpty() && model.novelPopular.isEmpty()) {
            item(span = fullSpan) { Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ottPrimary) } }
        }
        // The error item is added alongside any sections that do have data. Retry calls
        // loadNovelHome with true.
        model.novelHomeError?.let { error ->
            item(span = fullSpan) {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = ottTextSecondary, fontSize = 12.sp)
                    Button(
                        onClick = { model.loadNovelHome(true) },
                        shape = ottPillShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        content = `ComposableSingletons$NovelHomeScreenKt`.retryButtonContent
                    )
                }
            }
        }
        if (model.novelRankings.isNotEmpty()) {
            item(span = fullSpan) {
                // Caps the row at ten entries, so 25 rankings show 10 and 4 rankings show 4.
                val top = model.novelRankings.take(10)
                val rank = remember(top) { NovelRankingsRowItem(top, onNovelClick) }
                Column {
                    OttSectionHeader("Top 10 Novels", "Most read right now")
                    LazyRow(contentPadding = PaddingValues(horizontal = 18.dp)) {
                        items(top.size, contentType = NovelRankingsRowContentType(top)) { rank(this, it) }
                    }
                }
            }
        }
        // The subtitle names the selected genre, or shows "Loved by readers" when the genre is
        // "All".
        novelRow("Popular", model.selectedNovelGenre.takeIf { it != "All" } ?: "Loved by readers", model.novelPopular, onNovelClick)
        novelRow("Latest Updates", "Fresh chapters", model.novelLatest, onNovelClick)
        if (model.novelLightNovels.isNotEmpty()) {
            item(span = fullSpan) { OttSectionHeader("Light Novels", "Illustrated favourites") }
        }
        novelGrid(model.novelLightNovels, onNovelClick)
    }
}

/**
 * Adds one full-span item holding a section header and a horizontal row of cards. An empty list
 * adds nothing, which also hides the header.
 */
private fun LazyGridScope.novelRow(title: String, subtitle: String, list: List<NovelItem>, onNovelClick: (String) -> Unit) {
    if (list.isEmpty()) return
    item(span = { GridItemSpan(maxLineSpan) }) {
        // Remembered per list, so the card builder is rebuilt only when the list changes.
        val card = remember(list) { NovelHorizontalRowItem(list, onNovelClick) }
        Column {
            OttSectionHeader(title, subtitle)
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(list.size) { card(this, it) }
            }
        }
    }
}

/**
 * Adds one single-cell item per novel, so cards wrap three to a line. An empty list adds no items.
 * Unlike novelRow, the card builder is not remembered.
 */
private fun LazyGridScope.novelGrid(list: List<NovelItem>, onNovelClick: (String) -> Unit) {
    val card = NovelHomeScreenGridItemContent(list, onNovelClick)
    items(list.size) { card(this, it) }
}
