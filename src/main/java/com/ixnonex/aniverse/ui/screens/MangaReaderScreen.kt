/*
 * Shows the page images of a manga chapter, either as a continuous vertical strip or as swipeable
 * single pages, with an overlay for navigation, chapter choice, display settings and saving a
 * page. MangaReaderScreen keeps all reader state in remembered MutableState holders and hands them
 * to helper functions, which read and write them directly. Metadata is seeded from
 * model.mangaDetailCache and fetched only when it is missing. The active chapter's pages come from
 * downloads first and from MangaRepository.getPages second. Progress is written through
 * saveCurrentProgress, which is handed both to the disposal helper and to the chapter-selection
 * action.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.network.NetworkHeaders
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.manga.MangaReaderMode
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.util.UserPreferences
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reader settings are stored as indexes into these lists (UserPreferences defaults: 3 and 1).
private val readerBgColors = listOf(Color.White, Color(0xFFF4ECD8), Color(0xFF1E1E1E), Color.Black)
/**
 * An index outside either list is handled where the list is read: Color.Black for the background
 * and 4.dp for the gap.
 */
private val readerPageGaps = listOf(0.dp, 4.dp, 8.dp, 16.dp)

// Loading and error slots of a page image (StripPageItem).
@Composable
internal fun loadingLambda() {
    // The minimum height gives the placeholder a real size before the image's own height is known.
    Box(Modifier.fillMaxWidth().heightIn(min = 320.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ottPrimary)
    }
}

@Composable
internal fun errorLambda() {
    Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
        Text("Failed to load page", color = Color.Gray, fontSize = 12.sp)
    }
}

@Composable
fun MangaReaderScreen(
    model: MainViewModel,
    mangaId: String,
    chapterId: String,
    onExit: () -> Unit,
    onChapterChanged: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // cached is read on every recomposition, but the holders below copy it only when they are
    // first created for a mangaId. Later cache updates do not reach them.
    val cached = model.mangaDetailCache[mangaId]
    // The id used for progress and bookmarks prefers the cache's resolvedId and falls back to the
    // route id. The route mangaId itself is still used for downloaded pages and the activity
    // label.
    val activeMangaIdState = remember(mangaId) { mutableStateOf(cached?.resolvedId ?: mangaId) }
    // The chapter lookups below also pass each chapter's id through cleanChapterId before
    // comparing it with this value.
    val activeChapterIdState = remember(chapterId) { mutableStateOf(MangaRepository.cleanChapterId(chapterId)) }
    val infoState = remember(mangaId) { mutableStateOf<MangaInfo?>(cached?.info) }
    val chaptersState = remember(mangaId) { mutableStateOf(cached?.chapters ?: emptyList<MangaChapter>()) }
    // This holder has no key. The chapter effect below clears it and refills it whenever
    // activeChapterIdState changes.
    val pagesState = remember { mutableStateOf<List<String>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val loadErrorState = remember { mutableStateOf(false) }
    // These defaults apply until the preference effect below replaces them with stored values. The
    // first frames may therefore use webtoon mode, background index 3 and gap index 1 even when
    // other settings are saved.
    val readModeState = remember { mutableStateOf(MangaReaderMode.VERTICAL_WEBTOON) }
    val bgIdx = remember { mutableIntStateOf(3) }
    val gapIdx = remember { mutableIntStateOf(1) }
    val showHudState = remember { mutableStateOf(true) }
    val showChapterSheetState = remember { mutableStateOf(false) }
    val showSettingsState = remember { mutableStateOf(false) }
    val isSavingPage = remember { mutableStateOf(false) }
    val readerScale = remember { mutableFloatStateOf(1f) }
    val readerOffsetX = remember { mutableFloatStateOf(0f) }
    val readerOffsetY = remember { mutableFloatStateOf(0f) }
    val verticalListState = rememberLazyListState()
    // The page count is read lazily from pagesState, so the pager grows from 0 pages to the
    // chapter's size once the pages arrive.
    val pagerState = rememberPagerState { pagesState.value.size }
    // The position source depends on the mode: the first visible list item in webtoon mode and the
    // pager's current page otherwise. Readers of this value recompose only when the chosen value
    // changes.
    val currentPageIndex = remember {
        derivedStateOf { if (readModeState.value == MangaReaderMode.VERTICAL_WEBTOON) verticalListState.firstVisibleItemIndex else pagerState.currentPage }
    }
    // The title is tried in order: a manga the model already knows, then a title taken from the
    // id's slug, then the literal "Manga".
    val titleFallback = model.findKnownManga(mangaId)?.title ?: MangaRepository.extractSlugTitle(mangaId) ?: "Manga"

    // Keyed on mangaId only. The lambda reads the states when it is called, so it records the
    // chapter and page current at that moment. titleFallback, however, is captured from the
    // composition that created the lambda.
    val saveCurrentProgress: () -> Unit = remember(mangaId) {
        {
            val pages = pagesState.value
            // Nothing is recorded while the page list is empty, which keeps coerceIn below from
            // receiving an upper bound of -1.
            if (pages.isNotEmpty()) {
                val chId = activeChapterIdState.value
                val ch = chaptersState.value.find { MangaRepository.cleanChapterId(it.chapterId) == chId }
                val info = infoState.value
                model.recordMangaProgress(
                    mangaId = activeMangaIdState.value,
                    title = info?.title ?: titleFallback,
                    poster = info?.poster ?: model.findKnownManga(mangaId)?.poster,
                    type = info?.type ?: "Manga",
                    chapterId = chId,
                    chapterNumber = ch?.number ?: chId,
                    chapterTitle = ch?.title,
                    pageIndex = currentPageIndex.value.coerceIn(0, pages.size - 1),
                    pageCount = pages.size
                )
            }
        }
    }

    // Runs once on entry and takes only the first value of each preference flow, so later
    // preference changes are not seen here. A stored mode name that matches no entry falls back to
    // webtoon.
    LaunchedEffect(Unit) {
        val mode = UserPreferences.getMangaReaderMode(context).first()
        readModeState.value = MangaReaderMode.entries.firstOrNull { it.name == mode } ?: MangaReaderMode.VERTICAL_WEBTOON
        bgIdx.intValue = UserPreferences.getMangaBgColorIndex(context).first()
        gapIdx.intValue = UserPreferences.getMangaPageGapIndex(context).first()
    }
    // Sets the activity mode first and fetches metadata only when the cache lacked info or
    // chapters. The activity label is set last, so it can use a title resolved by that fetch.
    LaunchedEffect(mangaId) {
        model.setActivityMode(CurrentActivityMode.READING_MANGA)
        if (infoState.value == null || chaptersState.value.isEmpty()) {
            resolveMangaMetadata(MangaRepository.cleanWeebId(mangaId), titleFallback, infoState, chaptersState)
        }
        model.updateCurrentActivity("Reading ${infoState.value?.title ?: titleFallback}", "MANGA", mangaId)
    }
    // Runs again for each new active chapter, and Compose cancels any load still running for the
    // previous chapter.
    LaunchedEffect(activeChapterIdState.value) {
        val chId = activeChapterIdState.value
        loadingState.value = true
        loadErrorState.value = false
        // The old pages are cleared before loading, so the previous chapter's images never appear
        // under the new chapter id.
        pagesState.value = emptyList()
        pagesState.value = try {
            // Downloaded pages are read on the IO dispatcher. An empty result falls through to
            // MangaRepository.getPages.
            withContext(Dispatchers.IO) { model.downloadManager.getDownloadedMangaPages(mangaId, chId) }
                .ifEmpty { MangaRepository.getPages(chId) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a chapter switch ends this coroutine instead of
            // being recorded as a load error.
            throw e
        } catch (e: Exception) {
            loadErrorState.value = true
            emptyList()
        }
        loadingState.value = false
        val saved = model.getMangaChapterPageProgress(activeMangaIdState.value, chId)
        // Saved progress is applied only for indexes from 1 to pageCount - 1. Index 0 needs no
        // jump, and an index such as 15 for a 12-page chapter is ignored.
        if (saved in 1 until pagesState.value.size) {
            MangaReaderPageJump(verticalListState, saved, pagerState, readModeState)(this)
        }
    }
    // Keyed on mangaId, so the disposal helper runs when the screen leaves composition or the
    // manga id changes.
    DisposableEffect(mangaId) { MangaReaderDisposable(saveCurrentProgress, model) }

    val bgColor = readerBgColors.getOrElse(bgIdx.intValue) { Color.Black }
    // Built once, with a browser User-Agent and a Referer, and passed to StripPageItem in both
    // reading modes.
    val headers = remember { NetworkHeaders.Builder().set("User-Agent", "Mozilla/5.0").set("Referer", "https://weebcentral.com/").build() }
    val pages = pagesState.value
    Box(Modifier.fillMaxSize().background(bgColor)) {
        when {
            // The order matters: pages are empty during a load, so loading is checked first. The
            // error text is chosen only once loading is over.
            loadingState.value -> CircularProgressIndicator(color = ottPrimary, modifier = Modifier.align(Alignment.Center))
            pages.isEmpty() -> Text(if (loadErrorState.value) "Failed to load pages." else "No pages found for this chapter.", color = Color.Gray, modifier = Modifier.align(Alignment.Center))
            readModeState.value == MangaReaderMode.VERTICAL_WEBTOON -> LazyColumn(
                state = verticalListState,
                modifier = Modifier.fillMaxSize().pointerInput(Unit, MangaReaderTapHandler(scope, readModeState, verticalListState, pagerState, pagesState, showHudState))
            ) {
                val strip = StripPageItem(pages, bgColor, readerPageGaps.getOrElse(gapIdx.intValue) { 4.dp }, context, headers)
                items(pages.size) { i -> strip(this, i) }
            }
            else -> Box(
                Modifier.fillMaxSize()
                    .pointerInput(Unit, ReaderTapHandler(readerScale, readerOffsetX, readerOffsetY, scope, readModeState, verticalListState, pagerState, pagesState, showHudState))
                    .pointerInput(Unit, ReaderTransformGestures(readerScale, readerOffsetX, readerOffsetY))
            ) {
                HorizontalPager(
                    state = pagerState,
                    userScrollEnabled = readerScale.floatValue <= 1.05f,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = readerScale.floatValue
                        scaleY = readerScale.floatValue
                        translationX = readerOffsetX.floatValue
                        translationY = readerOffsetY.floatValue
                    }
                ) { page ->
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, userScrollEnabled = false) {
                        item { StripPageItem(pages, bgColor, 0.dp, context, headers)(this, page) }
                    }
                }
            }
        }
        if (showHudState.value) {
            // Slider jumps run in the screen's coroutine scope through MangaReaderPageJump, the
            // same helper used to restore saved progress.
            MangaReaderHud(activeChapterIdState, infoState, chaptersState, pagesState, currentPageIndex.value, titleFallback, onExit, showChapterSheetState, showSettingsState) { page ->
                scope.launch { MangaReaderPageJump(verticalListState, page, pagerState, readModeState)(this) }
            }
            Row(Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 8.dp)) {
                // A tap does nothing when there is no page at the current index or while
                // isSavingPage is set. The success path passes the flag to saveMangaPageAction,
                // and only the failure path clears it here.
                IconButton(onClick = {
                    val url = pages.getOrNull(currentPageIndex.value) ?: return@IconButton
                    if (isSavingPage.value) return@IconButton
                    isSavingPage.value = true
                    scope.launch {
                        try {
                            saveMangaPageAction(context, url, infoState, currentPageIndex, isSavingPage)
                            showPageSavedToast(context)
                        } catch (e: Exception) {
                            isSavingPage.value = false
                            showSaveMangaPageFailedToast(context)
                        }
                    }
                }) { Icon(Icons.Default.Download, contentDescription = "Save page", tint = Color.White) }
            }
        }
        if (showSettingsState.value) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xEE111111)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Every chip saves all three settings together, using the values just written to
                // state. Choosing "Bg 2" stores index 1 along with the current mode and gap.
                val save = {
                    scope.launch { UserPreferences.saveMangaReaderSettings(context, readModeState.value.name, bgIdx.intValue, gapIdx.intValue) }
                    Unit
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching the mode changes which state currentPageIndex reads from; the
                    // position in the other mode is not copied over.
                    FilterChip(readModeState.value == MangaReaderMode.VERTICAL_WEBTOON, { readModeState.value = MangaReaderMode.VERTICAL_WEBTOON; save() }, { Text("Webtoon") })
                    FilterChip(readModeState.value == MangaReaderMode.HORIZONTAL_PAGED, { readModeState.value = MangaReaderMode.HORIZONTAL_PAGED; save() }, { Text("Paged") })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    readerBgColors.indices.forEach { i ->
                        FilterChip(bgIdx.intValue == i, { bgIdx.intValue = i; save() }, { Text("Bg ${i + 1}") })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    readerPageGaps.forEachIndexed { i, gap ->
                        FilterChip(gapIdx.intValue == i, { gapIdx.intValue = i; save() }, { Text("Gap ${gap.value.toInt()}") })
                    }
                }
            }
        }
        if (showChapterSheetState.value) {
            LazyColumn(Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 420.dp).background(Color(0xEE111111))) {
                items(chaptersState.value) { ch ->
                    val isActive = MangaRepository.cleanChapterId(ch.chapterId) == activeChapterIdState.value
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(onClick = remember(ch) { MangaChapterSelectAction(saveCurrentProgress, ch, onChapterChanged, showChapterSheetState, activeChapterIdState) })
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Chapter ${ch.number}", color = if (isActive) ottPrimary else Color.White, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                        IconButton(onClick = MangaBookmarkToggle(ch, model, activeMangaIdState, infoState)) {
                            // The icon shows a chapter as bookmarked only when the model holds any
                            // bookmarks at all and also reports this chapter as bookmarked. With
                            // no bookmarks, the per-chapter check is skipped.
                            ChapterBookmarkIcon(model.mangaBookmarks.isNotEmpty() && model.isChapterBookmarked(activeMangaIdState.value, ch.chapterId))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a top bar with the back button, title, chapter label and toggles for the chapter list and
 * settings panel, plus a page slider at the bottom. It writes panel visibility straight into the
 * caller's states.
 */
@Composable
private fun MangaReaderHud(
    activeChapterIdState: MutableState<String>,
    infoState: MutableState<MangaInfo?>,
    chaptersState: MutableState<List<MangaChapter>>,
    pagesState: MutableState<List<String>>,
    currentPage: Int,
    titleFallback: String,
    onExit: () -> Unit,
    showChapterSheetState: MutableState<Boolean>,
    showSettingsState: MutableState<Boolean>,
    onJump: (Int) -> Unit
) {
    val chId = activeChapterIdState.value
    // When the active id matches no loaded chapter, the label below falls back to the cleaned id
    // itself.
    val ch = chaptersState.value.find { MangaRepository.cleanChapterId(it.chapterId) == chId }
    val pageCount = pagesState.value.size
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Color(0xCC000000)).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Column(Modifier.weight(1f)) {
                Text(infoState.value?.title ?: titleFallback, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("Chapter ${ch?.number ?: chId}", color = Color.LightGray, fontSize = 11.sp)
            }
            // The two panels exclude each other: opening one closes the other, and a second tap on
            // the same button closes it.
            IconButton(onClick = { showChapterSheetState.value = !showChapterSheetState.value; showSettingsState.value = false }) {
                Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Chapters", tint = Color.White)
            }
            IconButton(onClick = { showSettingsState.value = !showSettingsState.value; showChapterSheetState.value = false }) {
                Icon(Icons.Default.Settings, contentDescription = "Reader settings", tint = Color.White)
            }
        }
        // With a single page the slider is hidden, which also avoids a 0..0 value range.
        if (pageCount > 1) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xCC000000)).padding(horizontal = 16.dp, vertical = 6.dp)) {
                // The counter is 1-based while currentPage is 0-based, so index 4 of 10 pages
                // reads "5 / 10".
                Text("${currentPage + 1} / $pageCount", color = Color.White, fontSize = 12.sp)
                Slider(
                    value = currentPage.toFloat(),
                    onValueChange = { onJump(it.toInt()) },
                    valueRange = 0f..(pageCount - 1).toFloat()
                )
            }
        }
    }
}
