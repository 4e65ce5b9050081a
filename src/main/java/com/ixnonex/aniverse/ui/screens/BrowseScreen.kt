/*
 * Runs the browse screen: a search field, a scrollable row of filter chips, and results shown as
 * either a grid or a list. All filter state lives in remembered values here, and every search,
 * filter change or reset goes through triggerSearch for page 1. Results, loading state and errors
 * are read from the view model's browse fields. Each layout has its own lazy state, which watches
 * for the end of scrolling and then asks for more through loadMoreBrowse3 or loadMoreBrowse4. The
 * first load runs only when the view model holds no results, so returning to the screen keeps what
 * was already loaded.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.GENRES_LIST
import com.ixnonex.aniverse.data.SORT_LIST
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.flow.filter
import java.util.Calendar

/**
 * "All" is offered as a chip option but is turned into a null filter by FilterMenu; the other
 * names are sent as the format value.
 */
private val FORMAT_OPTIONS = listOf("All", "TV", "MOVIE", "OVA", "ONA", "SPECIAL")
/**
 * Only "TMDB" switches the source. Picking "AniList" sends the same request as no source, but
 * still marks the chip as selected and shows Reset.
 */
private val SOURCE_OPTIONS = listOf("AniList", "TMDB")

/** Asks the view model for one page of results for the current text and filters. */
internal fun triggerSearch(
    vm: MainViewModel,
    selectedYear: MutableState<String?>,
    selectedGenre: MutableState<String?>,
    selectedFormat: MutableState<String?>,
    selectedSource: MutableState<String?>,
    query: MutableState<String>,
    selectedSort: MutableState<String>,
    page: Int = 1,
) {
    // The year is kept as text and parsed here, so a null or non-numeric year sends no year
    // filter. The source becomes a flag that is true only for "TMDB".
    vm.loadBrowse(
        page = page,
        search = query.value,
        genre = selectedGenre.value,
        sort = selectedSort.value,
        year = selectedYear.value?.toIntOrNull(),
        format = selectedFormat.value,
        isTmdbSource = selectedSource.value == "TMDB",
    )
}

@Composable
fun BrowseScreen(
    model: MainViewModel,
    onBack: (() -> Unit)?,
    onAnimeClick: (Int) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val selectedYear = remember { mutableStateOf<String?>(null) }
    val selectedFormat = remember { mutableStateOf<String?>(null) }
    val selectedSource = remember { mutableStateOf<String?>(null) }
    // Sort is never null. It starts at the first entry of SORT_LIST, which also counts as "not
    // filtered" for the Reset button.
    val selectedSort = remember { mutableStateOf(SORT_LIST[0]) }
    // Switching layout does not trigger a search; both layouts read the same results from the view
    // model.
    var gridView by remember { mutableStateOf(true) }
    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()
    // Years run from the year after the current one down to 1970, newest first. With the calendar
    // at year N, the list is N+1, N, …, 1970. It is computed once and kept for as long as the
    // screen stays in composition.
    val years = remember { (Calendar.getInstance().get(Calendar.YEAR) + 1 downTo 1970).map { it.toString() } }

    // Every search made from the screen restarts at page 1; later pages come only from the scroll
    // watchers.
    val search = { triggerSearch(model, selectedYear, selectedGenre, selectedFormat, selectedSource, query, selectedSort, 1) }
    // All filters are cleared first and then a single search runs, so a reset sends one request
    // instead of one per field.
    val resetFilters = {
        query.value = ""
        selectedGenre.value = null
        selectedYear.value = null
        selectedFormat.value = null
        selectedSource.value = null
        selectedSort.value = SORT_LIST[0]
        search()
    }
    // Counts typed text even if it was never submitted, so Reset appears as soon as the field
    // holds anything.
    val filtersSet = query.value.isNotEmpty() || selectedGenre.value != null || selectedYear.value != null ||
        selectedFormat.value != null || selectedSource.value != null || selectedSort.value != SORT_LIST[0]

    // Searching only when the results are empty keeps loaded pages and scroll position when the
    // screen comes back.
    LaunchedEffect(Unit) {
        if (model.browse.isEmpty()) search()
    }
    // The next page is asked for once the last visible item comes within six of the end, and again
    // whenever the results (not the loader row) grow or shrink while still that near the end, once
    // the layout holds them all.
    LaunchedEffect(gridState) {
        // Emits the current result count, or -1 when the end is not near. The filter drops -1 and
        // a count of zero, and snapshotFlow skips repeats of the same value, so one size asks for
        // the next page once. For instance, 40 results plus the loader row make 41 items, so a
        // last visible index of 35 is at least 41 − 6 and 40 is emitted.
        snapshotFlow { gridState.layoutInfo.let { if ((it.visibleItemsInfo.lastOrNull()?.index ?: -1) >= it.totalItemsCount - 6 && it.totalItemsCount >= model.browse.size) model.browse.size else -1 } }
            .filter { it > 0 }
            .collect { loadMoreBrowse3(model, selectedYear, selectedGenre, selectedFormat, selectedSource, query, selectedSort) }
    }
    LaunchedEffect(listState) {
        // Same rule for the list layout. It needs its own watcher because each lazy state reports
        // only its own layout.
        snapshotFlow { listState.layoutInfo.let { if ((it.visibleItemsInfo.lastOrNull()?.index ?: -1) >= it.totalItemsCount - 6 && it.totalItemsCount >= model.browse.size) model.browse.size else -1 } }
            .filter { it > 0 }
            .collect { loadMoreBrowse4(model, selectedYear, selectedGenre, selectedFormat, selectedSource, query, selectedSort) }
    }

    Column(modifier = Modifier.fillMaxSize().background(ottBg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBack != null) {
                // No back button is drawn when the caller passes no onBack.
                IconButton(onClick = onBack) { ComposableSingletonsBrowseScreen.lambda1770868475() }
            }
            TextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                placeholder = ComposableSingletonsBrowseScreen.lambda1920547884,
                leadingIcon = ComposableSingletonsBrowseScreen.lambda1063897741,
                trailingIcon = if (query.value.isNotEmpty()) {
                    {
                        // Clearing the field runs a search right away, so the results stop
                        // matching the old text.
                        IconButton(onClick = { query.value = ""; search() }) {
                            ComposableSingletonsBrowseScreen.lambda409386105()
                        }
                    }
                } else null,
                singleLine = true,
                shape = ottPillShape,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = ottSurface,
                    unfocusedContainerColor = ottSurface,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedTextColor = ottTextPrimary,
                    unfocusedTextColor = ottTextPrimary
                )
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = search,
                shape = ottPillShape,
                colors = ButtonDefaults.buttonColors(containerColor = ottAccent),
                content = ComposableSingletonsBrowseScreen.lambda1981410549
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip choice stores the value and runs a page-1 search at once; choosing "All"
            // stores null.
            FilterMenu("Genre", selectedGenre.value, GENRES_LIST) { selectedGenre.value = it; search() }
            FilterMenu("Year", selectedYear.value, listOf("All") + years) { selectedYear.value = it; search() }
            FilterMenu("Format", selectedFormat.value, FORMAT_OPTIONS) { selectedFormat.value = it; search() }
            // "All" from the sort menu comes back as null and is replaced by the default sort, so
            // sort never becomes null.
            FilterMenu("Sort", selectedSort.value, SORT_LIST) { selectedSort.value = it ?: SORT_LIST[0]; search() }
            FilterMenu("Source", selectedSource.value, SOURCE_OPTIONS) { selectedSource.value = it; search() }
            IconButton(onClick = { gridView = !gridView }) {
                Icon(if (gridView) Icons.Default.ViewList else Icons.Default.GridView, contentDescription = null, tint = ottTextSecondary)
            }
            // The inline Reset shows only when some filter or text differs from its default.
            if (filtersSet) {
                TextButton(onClick = resetFilters, content = ComposableSingletonsBrowseScreen.lambda744496849)
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // The branches are checked in order: spinner, then error, then results. An error while
            // results are already on screen still shows the results.
            when {
                // A reload with results on screen keeps them visible; only an empty list shows the spinner.
                model.browseLoading && model.browse.isEmpty() -> {
                    CircularProgressIndicator(color = ottAccent, modifier = Modifier.align(Alignment.Center))
                }
                model.browseError != null && model.browse.isEmpty() -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Offers both a retry of the same search and a reset to defaults, since
                        // the filters themselves may be why the request failed.
                        Text(model.browseError ?: "", color = ottTextSecondary, fontSize = 14.sp)
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = search,
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                            content = ComposableSingletonsBrowseScreen.lambda509044466
                        )
                        TextButton(onClick = resetFilters, content = ComposableSingletonsBrowseScreen.lambda744496849)
                    }
                }
                gridView -> {
                    val items = model.browse
                    // The cell content is rebuilt only when the result list or the click handler
                    // changes.
                    val content = remember(items, onAnimeClick) { GridItemContent(items, onAnimeClick) }
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(110.dp),
                        state = gridState,
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 100.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        items(
                            count = items.size,
                            key = GridItemKey({ i, anime -> "${anime.id}_$i" }, items),
                            contentType = GridItemContentType(items)
                        ) { i -> content(this, i) }
                        // The loader row spans the whole grid width. It is counted in
                        // totalItemsCount, which is why the scroll watcher compares against the
                        // result count and not the item count.
                        if (model.browseLoading) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                PageLoading()
                            }
                        }
                    }
                }
                else -> {
                    val items = model.browse
                    val content = remember(items, onAnimeClick) { ListItemContent(items, onAnimeClick) }
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 100.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = items.size,
                            key = ListItemKey({ i, anime -> "${anime.id}_$i" }, items),
                            contentType = ListItemContentType(items)
                        ) { i -> content(this, i) }
                        if (model.browseLoading) {
                            // In the list, the loader is a plain trailing item, since a single
                            // column needs no span.
                            item {
                                PageLoading()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The spinner under the results while the next page loads. */
@Composable
private fun PageLoading() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ottAccent)
    }
}

/** A chip that opens a menu of options; "All" selects no filter (null). */
@Composable
private fun FilterMenu(label: String, value: String?, options: List<String>, onSelect: (String?) -> Unit) {
    // Each chip keeps its own open state, so opening one menu does not affect the others.
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = value != null,
            onClick = { open = true },
            label = { Text(value ?: label, fontSize = 12.sp) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = ottTextSecondary) },
            shape = ottPillShape,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = ottSurface,
                labelColor = ottTextSecondary,
                selectedContainerColor = ottAccent,
                selectedLabelColor = Color.White
            )
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        open = false
                        onSelect(option.takeIf { it != "All" })
                    }
                )
            }
        }
    }
}
