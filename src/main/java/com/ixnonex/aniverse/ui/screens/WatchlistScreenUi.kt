/*
 * Builds the library screen: a tab row picks one of five lists held by MainViewModel. Each list is
 * drawn through a shared lazy column or adaptive grid, which shows a placeholder when the list is
 * empty. The watchlist tab adds status filter chips and an edit dialog. Which entry is being
 * edited lives in statusDialogItem: setting it shows the dialog and clearing it closes it. The
 * dialog edits a local copy of status, episode progress and tags and writes them back to the view
 * model only on Save. All navigation goes through the callbacks passed in.
 */
package com.ixnonex.aniverse.ui.screens

// The screen lives in this file rather than WatchlistScreen.kt: the Compose compiler would
// generate ComposableSingletons$WatchlistScreenKt for that file, which ComposableSingletons.4.kt
// already declares.

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.window.Dialog
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.WatchlistStatus
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * The order of these labels fixes the indices that the when below switches on and the range
 * initialTab is clamped to.
 */
private val libraryTabs = listOf("Watchlist", "History", "Manga", "Manga History", "Novels")

/**
 * Library: tab 0 anime watchlist by status, 1 anime history, 2 manga bookmarks, 3 manga history,
 * 4 novel history. Everything listed is what StorageManager holds, through the view model.
 */
@Composable
fun WatchlistScreen(
    model: MainViewModel,
    initialTab: Int,
    onAnimeClick: (Int) -> Unit,
    onPlayerOpen: (Int, Int) -> Unit,
    onMangaClick: (String) -> Unit,
    onMangaReaderOpen: (String, String) -> Unit,
    onNovelClick: (String) -> Unit,
    onNovelReaderOpen: (String, String) -> Unit,
    onBack: (() -> Unit)?
) {
    // Clamped to 0..4, so initialTab 7 opens Novels and -1 opens Watchlist. Keyed on initialTab,
    // so a new value from navigation resets the selection, while tapping a tab only changes it
    // locally.
    var tab by remember(initialTab) { mutableIntStateOf(initialTab.coerceIn(0, libraryTabs.lastIndex)) }
    // The filter starts at ALL, and both ALL and null show the whole watchlist. It is remembered
    // outside the tab branch, so it keeps its value when the user switches tabs and comes back.
    val selectedFilter = remember { mutableStateOf<WatchlistStatus?>(WatchlistStatus.ALL) }
    // A non-null value opens WatchlistEditDialog for that entry; the dialog's dismiss sets it back
    // to null.
    val statusDialogItem = remember { mutableStateOf<WatchlistItem?>(null) }

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back button is shown only when a back action is passed in.
            if (onBack != null) {
                IconButton(onClick = onBack) { ComposableSingletons.WatchlistScreenKt.backIcon() }
            }
            Text("Library", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
        }
        ScrollableTabRow(selectedTabIndex = tab, containerColor = Color.Transparent, contentColor = Color.White, edgePadding = 12.dp) {
            libraryTabs.forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label, fontSize = 13.sp) })
            }
        }
        ComposableSingletons.WatchlistScreenKt.divider()
        // tab is always 0..4 after the clamp and the tab clicks, so else covers only the Novels
        // tab.
        when (tab) {
            0 -> {
                val filters = WatchlistStatus.FILTERS
                // The chip content is built once here and then called for each index. It receives
                // selectedFilter, the state the filtering below reads.
                val chip = WatchlistStatusChipItem(filters, model, selectedFilter)
                LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(filters.size) { i -> chip(this, i) }
                }
                val sel = selectedFilter.value
                // Keeps entries whose status equals the selected one. With five entries of which
                // two match, the grid gets two cells.
                val items = if (sel == null || sel == WatchlistStatus.ALL) model.watchlist else model.watchlist.filter { it.watchlistStatus == sel }
                // Clicking a cell opens the anime by its id. The cell is also given
                // statusDialogItem, the state that opens the edit dialog.
                val cell = WatchlistGridItem(items, { onAnimeClick(it.animeId) }, model, statusDialogItem)
                LibraryGrid(items.size) { scope, i -> cell(scope, i) }
            }
            1 -> {
                // History rows receive both the player callback and the details callback.
                val row = WatchHistoryItemContent(model.history, onPlayerOpen, onAnimeClick, model)
                LibraryColumn(model.history.size) { scope, i -> row(scope, i) }
            }
            2 -> {
                val cell = MangaBookmarkGridItemContent(model.mangaBookmarks, model, onMangaClick, onMangaReaderOpen)
                LibraryGrid(model.mangaBookmarks.size) { scope, i -> cell(scope, i) }
            }
            3 -> {
                val row = MangaHistoryItemContent(model.mangaHistory, onMangaReaderOpen, onMangaClick, model)
                LibraryColumn(model.mangaHistory.size) { scope, i -> row(scope, i) }
            }
            else -> {
                val row = WatchlistScreenItemContent(model.novelHistoryList, onNovelReaderOpen, onNovelClick, model)
                LibraryColumn(model.novelHistoryList.size) { scope, i -> row(scope, i) }
            }
        }
    }

    // This sits outside the tab branch, so an open dialog stays composed even if the tab changes
    // while it is showing.
    statusDialogItem.value?.let { item ->
        WatchlistEditDialog(item, model) { statusDialogItem.value = null }
    }
}

@Composable
private fun LibraryColumn(size: Int, row: @Composable (LazyItemScope, Int) -> Unit) {
    // An empty list shows the placeholder instead of an empty LazyColumn. Rows are keyed by index
    // only.
    if (size == 0) LibraryEmpty() else LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(size) { i -> row(this, i) }
    }
}

@Composable
private fun LibraryGrid(size: Int, cell: @Composable (LazyGridItemScope, Int) -> Unit) {
    // GridCells.Adaptive(110.dp) fits as many columns of at least 110 dp as the width allows, so
    // wider screens get more columns. An empty list shows the placeholder instead.
    if (size == 0) LibraryEmpty() else LazyVerticalGrid(GridCells.Adaptive(110.dp), contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        items(size) { i -> cell(this, i) }
    }
}

@Composable
private fun LibraryEmpty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Nothing here yet", color = ottTextMuted, fontSize = 14.sp)
    }
}

/** Edits one entry's status, episode progress and custom tags; Save writes all three. */
@Composable
private fun WatchlistEditDialog(item: WatchlistItem, model: MainViewModel, onDismiss: () -> Unit) {
    // All edit state is keyed on animeId, so opening a different entry starts from that entry's
    // saved values. Dismissing without Save just drops the local edits.
    var status by remember(item.animeId) { mutableStateOf(item.watchlistStatus) }
    var progress by remember(item.animeId) { mutableIntStateOf(item.progressEpisode) }
    val tagsState: MutableState<List<String>> = remember(item.animeId) { mutableStateOf(item.customTags) }
    var newTag by remember(item.animeId) { mutableStateOf("") }
    // Genre suggestions leave out genres already added as tags. This is recomputed on each
    // recomposition, so adding a genre removes its chip.
    val presets = item.genres.filterNot { it in tagsState.value }

    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().clip(ottCardShape).background(ottSurface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { ComposableSingletons.WatchlistScreenKt.closeIcon() }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the ASSIGNABLE statuses are offered here, not the FILTERS list used by the
                // screen's chips.
                items(WatchlistStatus.ASSIGNABLE.size) { i ->
                    val s = WatchlistStatus.ASSIGNABLE[i]
                    Text(
                        s.label,
                        color = if (s == status) Color.White else ottTextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clip(ottPillShape).background(if (s == status) ottPrimary else Color(0x18FFFFFF)).clickable { status = s }.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Episode", color = ottTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The minus button never takes progress below 0.
                IconButton(onClick = { if (progress > 0) progress-- }) { ComposableSingletons.WatchlistScreenKt.decreaseEpisodeIcon() }
                // Shows "3 / 12" when the entry's episode count is known, and just "3" when
                // episodes is null.
                Text(progress.toString() + (item.episodes?.let { " / $it" } ?: ""), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = { progress++ }) { ComposableSingletons.WatchlistScreenKt.increaseEpisodeIcon() }
            }
            val tags = tagsState.value
            val tagItem = WatchlistStatusTagItem(tags, tagsState)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(tags.size) { i -> tagItem(this, i) }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(presets.size) { i ->
                    val preset = presets[i]
                    // The click handler is remembered per preset and tag state, so each chip keeps
                    // the same lambda across recompositions.
                    Text(
                        "+ $preset",
                        color = ottTextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.clip(ottPillShape).background(Color(0x18FFFFFF)).clickable(onClick = remember(preset, tagsState) { WatchlistStatusPresetAction(preset, tagsState) }).padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(newTag, { newTag = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Custom tag") })
                // The trimmed text is added only if it is not empty and not already a tag, so
                // adding " Rewatch " twice leaves one "Rewatch". The field is cleared either way.
                Button(onClick = {
                    val t = newTag.trim()
                    if (t.isNotEmpty() && t !in tagsState.value) tagsState.value = tagsState.value + t
                    newTag = ""
                }) { Text("Add") }
            }
            // Save sends status, progress and the tag list together in one call, then closes
            // through onDismiss.
            Button(
                onClick = {
                    model.updateWatchlistDetails(item.animeId, status, progress, tagsState.value)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ottPrimary)
            ) { Text("Save", fontWeight = FontWeight.Bold) }
        }
    }
}
