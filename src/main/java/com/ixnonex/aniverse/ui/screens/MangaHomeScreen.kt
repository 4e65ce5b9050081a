/*
 * Builds the manga tab from MainViewModel state: a search row on top, then either a grid of search
 * results or a scrolling feed. Each edit to the field updates a saveable local query and is also
 * sent to model.searchManga. Whether that query is blank alone decides which body is shown. The
 * feed reads mangaHome, mangaHistory and mangaBookmarks from the model and turns each non-empty
 * list into a titled horizontal row through the mangaSection and mangaRail helpers. A footer after
 * the rows shows mangaHomeLoading and mangaHomeError, and loading is started through
 * model.loadMangaHome when the screen enters composition.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.manga.MangaCard
import com.ixnonex.aniverse.ui.components.MangaCardView
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Manga tab: search field, continue-reading and bookmark rows, and the feed rails.
@Composable
fun MangaHomeScreen(
    model: MainViewModel,
    onMangaClick: (String) -> Unit,
    onMangaReaderOpen: (String, String) -> Unit,
    onDownloads: () -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes, so the screen comes back
    // with the same body, results or feed, that it showed before.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so the load runs when this composable enters composition and not on every
    // recomposition. Returning to the tab runs it again, and whether a repeated call fetches again
    // is up to loadMangaHome; the Retry button below passes forceRefresh = true.
    LaunchedEffect(Unit) { model.loadMangaHome() }

    Box(Modifier.fillMaxSize().background(ottBg)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 64.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; model.searchManga(it) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    shape = ottPillShape,
                    placeholder = ComposableSingletonsMangaHomeScreen.lambdaNeg443617211,
                    leadingIcon = ComposableSingletonsMangaHomeScreen.lambda135148934,
                    trailingIcon = if (query.isNotEmpty()) {
                        { IconButton(onClick = { query = ""; model.searchManga("") }, content = ComposableSingletonsMangaHomeScreen.lambda636566848) }
                    } else null,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = ottPrimary, unfocusedBorderColor = Color(0x22FFFFFF))
                )
                IconButton(onClick = onDownloads, content = ComposableSingletonsMangaHomeScreen.lambdaNeg1217505531)
            }
            // isNotBlank is used, not isNotEmpty. A query of only spaces is still sent to
            // searchManga and still shows the clear button, but the feed stays on screen instead
            // of results.
            if (query.isNotBlank()) {
                MangaSearchResults(model, onMangaClick)
            } else {
                MangaFeed(model, onMangaClick, onMangaReaderOpen)
            }
        }
    }
}

@Composable
private fun MangaSearchResults(model: MainViewModel, onMangaClick: (String) -> Unit) {
    // While a search runs, a centred spinner takes the whole area and the grid is not composed at
    // all. Results from the previous query stay hidden until loading ends.
    if (model.mangaSearchLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ottPrimary) }
        return
    }
    // Adaptive(112.dp) fits as many columns as the width allows, each at least 112 dp wide. On a
    // 360 dp screen, 24 dp of padding leaves 336 dp, and (336 + 10) / (112 + 10) rounds down to 2
    // columns of 163 dp each.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(112.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        items(model.mangaSearchResults) { card ->
            val onClick = remember(onMangaClick, card) { MangaSearchResultsCardClick(onMangaClick, card) }
            MangaCardView(card, onClick, currentComposer, 0)
        }
    }
}

@Composable
private fun MangaFeed(model: MainViewModel, onMangaClick: (String) -> Unit, onMangaReaderOpen: (String, String) -> Unit) {
    val home = model.mangaHome
    val history = model.mangaHistory
    val bookmarks = model.mangaBookmarks
    // The scroll state belongs to the model rather than to rememberLazyListState. The feed
    // position therefore survives switching to search and back, as long as the same MainViewModel
    // is used.
    LazyColumn(modifier = Modifier.fillMaxSize(), state = model.mangaLazyListState) {
        // Continue Reading and Bookmarks are skipped entirely when their lists are empty, so the
        // first visible section may be Trending.
        if (history.isNotEmpty()) {
            mangaSection("Continue Reading") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    val content = MangaContinueReadingItemContent(history, onMangaClick, onMangaReaderOpen)
                    // No key is passed, so list slots are tied to entries by index position, not
                    // by identity.
                    items(history.size, contentType = MangaContinueReadingContentType(MangaContinueReadingDefaultKey, history)) { i -> content(this, i, currentComposer, 0) }
                }
            }
        }
        if (bookmarks.isNotEmpty()) {
            mangaSection("Bookmarks") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    val content = MangaBookmarksItemContent(bookmarks, onMangaClick)
                    items(bookmarks.size, contentType = MangaBookmarksContentType(MangaBookmarksDefaultKey, bookmarks)) { i -> content(this, i, currentComposer, 0) }
                }
            }
        }
        // Each rail goes through mangaRail, which emits nothing for an empty list. Rails whose
        // data has not arrived yet do not appear, and the footer below carries the loading state
        // instead.
        mangaRail("Trending", home.trending, onMangaClick)
        mangaRail("Latest Updates", home.latest, onMangaClick)
        mangaRail("New Releases", home.newRelease, onMangaClick)
        // The footer is always the last item. A spinner takes priority over an error, and when
        // neither applies no branch of the when matches and the item is empty.
        item {
            when {
                model.mangaHomeLoading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ottPrimary) }
                model.mangaHomeError != null -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The ?: "" only satisfies the type, because this branch is reached only after
                    // mangaHomeError was seen as non-null.
                    Text(model.mangaHomeError ?: "", color = ottTextSecondary, fontSize = 13.sp)
                    TextButton(onClick = { model.loadMangaHome(forceRefresh = true) }) { Text("Retry", color = ottPrimary) }
                }
            }
        }
    }
}

/**
 * Puts the title and body into one LazyColumn item, so each header and its row scroll and are
 * recycled as a single unit.
 */
private fun LazyListScope.mangaSection(title: String, content: @Composable () -> Unit) {
    item {
        Column {
            Text(title, color = ottTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp))
            content()
        }
    }
}

private fun LazyListScope.mangaRail(title: String, cards: List<MangaCard>, onMangaClick: (String) -> Unit) {
    // Returning before mangaSection means an empty list adds neither an item nor a header.
    if (cards.isEmpty()) return
    mangaSection(title) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
            val content = MangaHorizontalRailItemContent(cards, onMangaClick)
            items(cards.size, contentType = MangaHorizontalRailContentType(MangaHorizontalRailDefaultKey, cards)) { i -> content(this, i, currentComposer, 0) }
        }
    }
}
