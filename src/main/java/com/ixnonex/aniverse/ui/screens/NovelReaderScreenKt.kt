/*
 * Displays one novel chapter as a full-screen reader. It reads reader preferences and chapter
 * content from MainViewModel, asks the view model to fetch the chapter whenever the chapter id or
 * content changes, and shows the text, an error panel with retry, or a spinner, depending on
 * whether content or an error message is present. Scroll position lives in a single ScrollState
 * shared with NovelScrollEngine, and several effects save it through saveNovelProgress: after
 * scrolling pauses, when effects are disposed, when content or bar visibility changes, and on
 * back. Swipe callbacks only raise jump flags, and a SideEffect turns them into
 * onNavigateToChapter calls using the current chapter's position in chapterListFull. The chapter
 * list and settings overlays are boolean states that back closes first, while window effects
 * adjust status bar icons and keep-awake.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.util.UnstableApi
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reader for chapter chapterId of the novel itemId. Leaving the screen is reported through
 * onBackClick, and moving to another chapter through onNavigateToChapter. When onNavigateToChapter
 * is null, swipes, the chapter list and the jump flags still work, but no navigation happens.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class, UnstableApi::class, ExperimentalMaterialApi::class)
@Composable
fun NovelReaderScreen(
    itemId: String, // Novel ID
    chapterId: String,
    onBackClick: () -> Unit,
    onNavigateToChapter: ((String) -> Unit)? = null,
    viewModel: MainViewModel = hiltViewModel()
) {
    // 1. SYNC PRESETS & STATE
    val isSeamlessSwipe = viewModel.novelReaderSeamlessSwipe.collectAsStateWithLifecycle().value
    // Each preference is a view model flow collected with the lifecycle, so a change made in the
    // settings panel recomposes this screen and is passed straight to NovelScrollEngine and back
    // to the panel.
    val savedFontScale = viewModel.novelReaderFontScale.collectAsStateWithLifecycle().value
    val fontFamilyIndex = viewModel.novelReaderFontFamily.collectAsStateWithLifecycle().value
    val savedAlignment = viewModel.novelReaderAlignment.collectAsStateWithLifecycle().value
    val savedLineHeight = viewModel.novelReaderLineHeight.collectAsStateWithLifecycle().value
    // Overlay flags. BackHandler closes the chapter list first, then the settings, and only leaves
    // the screen when both are closed.
    val showFontSettings = remember { mutableStateOf(false) }
    val showChapterList = remember { mutableStateOf(false) }
    // Seeded once from the seamless-swipe preference. In seamless mode the bars start hidden.
    // Because remember has no key, later changes to the preference do not reset this flag.
    val uiVisible = remember { mutableStateOf(!isSeamlessSwipe) }
    
    // Show MAL edit
    val showMALUpdate = remember { mutableStateOf(false) }
    
    // Sync status state
    // Custom color scheme with a black or white background in AMOLED mode
    val customColorScheme = androidx.compose.ui.platform.LocalContext.current.let { context ->
        if (viewModel.isAmoledMode) {
            // AMOLED mode takes the device's dynamic scheme and forces background and surface to
            // pure black in dark theme or pure white in light theme. Outside AMOLED mode the
            // current MaterialTheme scheme is used unchanged.
            if (isSystemInDarkTheme())
                androidx.compose.material3.dynamicDarkColorScheme(context).copy(
                    background = Color.Black,
                    surface = Color.Black
                )
            else androidx.compose.material3.dynamicLightColorScheme(context).copy(
                background = Color.White,
                surface = Color.White
            )
        } else {
            androidx.compose.material3.MaterialTheme.colorScheme
        }
    }

    var currentReadingStatus by remember { mutableStateOf<String?>(null) }
    var currentMalStatus by remember { mutableStateOf<String?>(null) }
    var currentKitsuStatus by remember { mutableStateOf<String?>(null) }
    var currentAniListStatus by remember { mutableStateOf<String?>(null) }
    
    // Autoscroll state
    val isAutoscroll by viewModel.isAutoscroll
    // Both are read through State delegates, so each read returns the view model's current value.
    // They are the keys of the two autoscroll effects below.
    val autoscrollSpeed by viewModel.autoscrollSpeed

    // Reading progress
    val scrollState = rememberScrollState()

    // Novel title for CW
    var novelTitle by remember { mutableStateOf("") }

    // Find novel by itemId
    val novel = viewModel.novels.find { it.novelId == itemId }
    // The novel's MAL id is read reflectively through a getMalId method. A missing method, a
    // non-Int result, any thrown exception or a missing novel all give 0.
    val malId = (novel as? Any)?.let { 
        try { 
            val method = it.javaClass.getMethod("getMalId")
            (method.invoke(it) as? Int) ?: 0
        } catch (e: Exception) { 0 } 
    } ?: 0

    // A null content means the chapter has not loaded yet. The content area then shows the error
    // panel if chapterError is set, and the spinner otherwise.
    val content = viewModel.selectedNovelChapterContent
    // Reader controls toggle and theme mode
    val showControls = viewModel.showControls
    val readerTheme = viewModel.readerTheme
    // Maps the reader theme name to a background ARGB value. Any name other than black, paper or
    // graphite, including an unset one, falls to the last branch.
    val readerBackground = when (readerTheme) {
        "black" -> Color(0xFF000000).toArgb()
        "paper" -> Color(0xFFF8EFE2).toArgb()
        "graphite" -> Color(0xFF16161C).toArgb()
        else -> Color(0xFF0B0B0F).toArgb()
    }
    // Only the paper theme gets a dark foreground. Every other theme uses white text.
    val readerForeground = if (readerTheme == "paper") Color(0xFF322A1E).toArgb() else Color.White.toArgb()
    // This is null when the context is not an Activity. The window and keep-awake effects below
    // then skip their work.
    val activity = androidx.compose.ui.platform.LocalContext.current as? android.app.Activity
    val coroutineScope = rememberCoroutineScope()
    
    // Download tasks as observable state
    val downloadTasks by remember(viewModel) { snapshotFlow { viewModel.downloadTasks } }.collectAsState(initial = viewModel.downloadTasks)

    // Reading progress persistence (debounced, flushed on dispose)
    LaunchedEffect(itemId, chapterId, scrollState.value) {
        // scrollState.value is a key, so every scroll change cancels the pending delay and starts
        // it again. A save happens only after 1.5 seconds without movement. Position 0 is not
        // saved here, and both ids must be non-empty.
        if (itemId.isNotEmpty() && chapterId.isNotEmpty() && scrollState.value > 0) {
            kotlinx.coroutines.delay(1500) // Debounce periodic saves
            viewModel.saveNovelProgress(itemId, chapterId, scrollState.value, scrollState.maxValue)
        }
    }
    
    // Because scrollState.value is a key, this effect is disposed and recreated whenever the
    // position changes, and also when the screen leaves composition. Each dispose saves the
    // position read at that moment, unless it is 0.
    DisposableEffect(itemId, chapterId, scrollState.value) {
        onDispose {
            if (itemId.isNotEmpty() && chapterId.isNotEmpty() && scrollState.value > 0) {
                viewModel.saveNovelProgress(itemId, chapterId, scrollState.value, scrollState.maxValue)
            }
        }
    }

    // Match status bar icons to the reader theme
    val view = androidx.compose.ui.platform.LocalView.current
    // Captured during composition so that the dispose block below can restore the icon appearance
    // that matches the system theme.
    val currentIsDarkTheme = androidx.compose.foundation.isSystemInDarkTheme()
    // Keyed on readerTheme. Only the paper theme has a light background, so only paper asks for
    // dark status bar icons (light appearance). The setting is restored on a theme change and on
    // exit.
    DisposableEffect(readerTheme) {
        val window = activity?.window
        if (window != null) {
            androidx.core.view.WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = readerTheme == "paper"
            }
        }
        // Without a window there is nothing to restore, so dispose returns early.
        onDispose {
            // Restore system theme when reader exits
            androidx.core.view.WindowCompat.getInsetsController(
                window ?: return@onDispose, view
            ).apply {
                // A light system theme gets the light-appearance status bar back, and a dark
                // system theme gets it cleared.
                isAppearanceLightStatusBars = !currentIsDarkTheme
            }
        }
    }

    // Request keep-awake based on preference
    DisposableEffect(viewModel.novelKeepAwake) {
        // Applies the keep-awake preference. Dispose passes false, so a preference change first
        // releases the old request before the effect re-applies the new one, and leaving the
        // screen releases it too.
        activity?.let { viewModel.requestKeepAwake(it, viewModel.novelKeepAwake) }
        onDispose { activity?.let { viewModel.requestKeepAwake(it, false) } }
    }

    // Fetch current sync status on load
    LaunchedEffect(novel) {
        // Runs when the looked-up novel changes. If itemId is not in viewModel.novels, none of the
        // tracker lookups or syncs happen.
        if (novel != null) {
            // Resolve the current user's status through the active tracker
            when (viewModel.authMode) {
                "MAL" -> viewModel.malManager.fetchMalIdAndAutoUpdate(novel, silent = true)
                "AniList" -> viewModel.anilistManager.fetchAniListManga(novel, silent = true)
                "Kitsu" -> viewModel.kitsuManager.fetchKitsuManga(novel.searchName, silent = true)
            }
            
            // Sync progress immediately
            if (itemId.isNotEmpty()) {
                // 1. Sync local progress
                viewModel.syncNovelWithMangaManager(itemId)

                // 2. Sync Chapters
                viewModel.fetchNovelFullDetails(itemId) { _ -> /* Silent Sync */ }
                
                // Fetch novel title for CW saving
                if (viewModel.isNovelMode) {
                    // Launched in the screen's coroutine scope rather than the effect's, so a
                    // restart of this effect does not cancel the scrape. Any exception leaves
                    // novelTitle unchanged.
                    coroutineScope.launch {
                        try {
                            val novelData = viewModel.parser.novelScrape(itemId)
                            novelTitle = novelData.title
                        } catch (e: Exception) { }
                    }
                }
            }
        }
    }
    
    // An empty string means no error. loadFailureCount counts recognised load errors since the
    // last empty message, and the GO BACK button appears once it exceeds 4.
    var chapterError by remember { mutableStateOf("") }
    var loadFailureCount by remember { mutableIntStateOf(0) }
    // When set, this id is used instead of the next chapter looked up from chapterListFull. It is
    // cleared each time the chapter changes.
    var savedNextChapter: String? by remember { mutableStateOf(null) }

    // Load chapter content for itemId
    LaunchedEffect(chapterId, content) {
        if (itemId.isNotEmpty() && chapterId.isNotEmpty()) {
            // When the scrape has not produced a title yet, the title falls back to the matching
            // item in the manga manager, or to an empty string if there is none. The fetch is then
            // requested with the current content and full chapter list, and runs again whenever
            // content changes.
            novelTitle = novelTitle.ifEmpty { viewModel.mangaManager.allItems.value.find { it.itemId == itemId }?.title ?: "" }
            // Pass false for preserveFullDetails so the next chapter loads fresh details
            viewModel.fetchNovelChapterContent(itemId, chapterId, content, viewModel.chapterListFull, false)
        }
    }

    // Reset error state for each new chapter
    LaunchedEffect(chapterId) { 
        // Clearing both values per chapter stops an error or a saved next-chapter id from the
        // previous chapter showing on the new one.
        chapterError = ""
        savedNextChapter = null
    }

    // Monitor for load errors
    LaunchedEffect(viewModel.errorMessage) {
        // Errors are recognised by substring. For example, "HTTP 403 Forbidden" contains "403", so
        // it becomes chapterError and the count goes up by 1. A non-empty message matching none of
        // the patterns leaves both values unchanged. The effect is keyed on the message, so the
        // same message repeated does not count twice.
        val msg = viewModel.errorMessage
        if (msg.contains("Failed to load") || msg.contains("Content Not Found") ||
            msg.contains("Content Invalid") || msg.contains("403") ||
            msg.contains("URL Error") // URL validation errors
        ) {
            chapterError = msg
            loadFailureCount++
        } else if (msg.isEmpty()) {
            chapterError = ""
            loadFailureCount = 0
        }
    }

    // Progress saver
    LaunchedEffect(content, chapterError, uiVisible.value) {
        // Like the debounced save, this save never stores position 0. It fires when content
        // arrives, when an error clears, and when the bars are toggled.
        if (content != null && chapterError.isEmpty() && itemId.isNotEmpty()) {
            if (scrollState.value > 0) viewModel.saveNovelProgress(itemId, chapterId, scrollState.value, scrollState.maxValue)
            // Also update topBarTitle
            if (novelTitle.isNotEmpty()) {
                // topBarTitle is only overwritten once a title is known, so an empty title never
                // replaces an existing one.
                viewModel.topBarTitle.value = novelTitle
            }
        }
    }

    // A theme with a null darkAppearance follows the system setting.
    val isDark = viewModel.selectedTheme.darkAppearance ?: isSystemInDarkTheme()
    val bgColor = if (isDark) Color.Black else Color.White
    
    // Show controls when autoscroll is enabled
    LaunchedEffect(isAutoscroll) {
        // In seamless mode the bars start hidden, so turning autoscroll on reveals them. Turning
        // it off does not hide them again.
        if (isAutoscroll && isSeamlessSwipe) uiVisible.value = true
    }

    // Scroll emulation
    LaunchedEffect(isAutoscroll, autoscrollSpeed) {
        // The inner job scrolls 1 px after each delay of 16 * 80 / speed ms, with speed clamped to
        // 1..100 and integer division. Speed 80 gives 16 ms, speed 40 gives 32 ms, speed 100 gives
        // 12 ms, and speed 1 gives 1280 ms.
        if (isAutoscroll) {
            val emulationJob = launch {
                while (true) {
                    // Apply autoscroll speed
                    val speed = autoscrollSpeed
                    // Speed 80 is baseline; higher speed means a shorter delay
                    val baseDelay = 16L // ~60fps
                    val adjustedDelay = (baseDelay * 80 / (speed.coerceIn(1, 100)))
                    delay(adjustedDelay)
                    scrollState.scrollBy(1f) // Small increment for smooth scroll
                }
            }
            // Emulate mouse-wheel scrolling
            while (true) {
                // Each step animates 1 px over 100 ms with linear easing, then waits 8 ms before
                // the next step.
                try {
                    scrollState.animateScrollBy(
                        value = 1f,
                        animationSpec = androidx.compose.animation.core.tween(100, easing = androidx.compose.animation.core.LinearEasing)
                    )
                } catch (_: Exception) {}
                delay(8) // High frequency for smooth increments
            }
            try {
                kotlinx.coroutines.awaitCancellation()
            } finally {
                emulationJob.cancel()
            }
        }
    }

    // Speed-based scroll loop; restarts when the speed changes
    LaunchedEffect(autoscrollSpeed, isAutoscroll) {
        // The loop stops when isAutoscroll reads false, and a change to either key cancels it.
        // Speed 50 scrolls 7.5 px every 250 ms, and speed 100 scrolls 15 px every 125 ms. Speed 10
        // scrolls 1.5 px, and its factor 0.2 is raised to 0.5, giving 500 ms. Speed 0 scrolls 1 px
        // every 500 ms.
        if (!isAutoscroll) return@LaunchedEffect
        while (isAutoscroll) {
            // Pixels per batch
            val scrollAmount = (autoscrollSpeed * 0.15f).coerceAtLeast(1f)
            scrollState.scrollBy(scrollAmount)
            // Delay between batches
            val delayPerBatch = (250 / (autoscrollSpeed / 50f).coerceAtLeast(0.5f)).toLong().coerceIn(8, 1000)
            kotlinx.coroutines.delay(delayPerBatch)
        }
    }

    // Sets both status bar and navigation bar icon appearance from the app theme's isDark, and
    // runs again when isDark changes. Without an Activity window it does nothing.
    androidx.compose.ui.platform.LocalView.current.let { view ->
        LaunchedEffect(isDark) {
            val window = (view.context as? android.app.Activity)?.window ?: return@LaunchedEffect
            androidx.core.view.WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = !isDark
                isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // Back closes the open overlay first, with the chapter list ahead of the settings. Only when
    // neither is open does it save progress, including position 0, sync the novel, and call
    // onBackClick.
    BackHandler { 
        val sz = showChapterList.value
        val sf = showFontSettings.value
        if (sz) {
            showChapterList.value = false
        } else if (sf) {
            showFontSettings.value = false
        } else {
            // Save reading progress before going back
            if (itemId.isNotEmpty()) {
                viewModel.saveNovelProgress(itemId, chapterId, scrollState.value, scrollState.maxValue)
                viewModel.syncNovelWithMangaManager(itemId)
            }
            onBackClick() 
        }
    }

    // The container is transparent, so the reader content supplies the background. The top bar is
    // only composed while uiVisible is true.
    androidx.compose.material3.Scaffold(
        topBar = { 
            if (uiVisible.value) {
            // Novel top bar
            androidx.compose.animation.AnimatedVisibility(
                visible = uiVisible.value,
                enter = androidx.compose.animation.slideInVertically { -it } + androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.slideOutVertically { -it } + androidx.compose.animation.fadeOut()
            ) {
                // A translucent black bar placed below the status bar inset. The title block takes
                // the leftover width, so long titles are ellipsized rather than pushing the action
                // icons off screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xE6000000))
                        .statusBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        modifier = Modifier.weight(1f)
                    ) {
                        // This button calls onBackClick directly. It does not run the overlay
                        // checks or the explicit save that BackHandler performs.
                        androidx.compose.material3.IconButton(onClick = onBackClick) {
                            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.ArrowBack, "Back")
                        }
                        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                        androidx.compose.foundation.layout.Column {
                            androidx.compose.material3.Text(
                                text = content.title,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                            // The subtitle is the novel id with hyphens turned into spaces, for
                            // example "my-novel" becomes "my novel".
                            androidx.compose.material3.Text(
                                text = itemId.replace("-", " "),
                                color = com.ixnonex.aniverse.ui.theme.ottTextSecondary,
                                fontSize = 10.sp,
                                maxLines = 1
                            )
                        }
                    }
                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // Download button
                        val isDownloaded = remember(downloadTasks, chapterId) {
                            // Keyed on downloadTasks, so the downloaded check is recomputed
                            // whenever the task list changes, for example when a download
                            // finishes.
                            viewModel.downloadManager.isNovelChapterDownloaded(itemId, chapterId)
                        }
                        val isDownloading = remember(downloadTasks, chapterId) {
                            // The spinner replaces the button only while a task for this exact
                            // novel and chapter has DOWNLOADING status.
                            downloadTasks.any { it.itemId == itemId && it.chapterId == chapterId && it.status == com.ixnonex.aniverse.data.download.DownloadStatus.DOWNLOADING }
                        }

                        if (isDownloading) {
                            CircularProgressIndicator(
                                color = com.ixnonex.aniverse.ui.theme.ottAccentGold,
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(20.dp).padding(2.dp)
                            )
                        } else {
                            // The click lambda is remembered with these keys, so it is rebuilt
                            // when the download state or content changes and never captures an old
                            // value.
                            IconButton(
                                onClick = remember(isDownloaded, viewModel, itemId, chapterId, content) {
                                    {
                                        if (isDownloaded) {
                                        } else {
                                            // Content is copied into a local so that the null
                                            // check and the download call use the same value.
                                            val localContent = content
                                            if (localContent != null) {
                                                viewModel.downloadManager.downloadNovelChapter(itemId, chapterId, localContent)
                                            }
                                        }
                                    }
                                }
                            ) {
                                Icon(
                                    Icons.Default.DownloadDone,
                                    contentDescription = if (isDownloaded) "Downloaded" else "Download Chapter",
                                    tint = if (isDownloaded) com.ixnonex.aniverse.ui.theme.ottAccentGold else Color.White
                                )
                            }
                        }

                        // Opening an overlay only sets its flag. The overlays render inside the
                        // content box below.
                        IconButton(onClick = { showFontSettings.value = true }) { 
                            Icon(androidx.compose.material.icons.Icons.Default.Settings, "Settings", tint = Color.White) 
                        }
                        IconButton(onClick = { showChapterList.value = true }) { 
                            Icon(androidx.compose.material.icons.Icons.Default.List, "List", tint = Color.White) 
                        }
                    }
                }
            }
            }
        },
        containerColor = Color.Transparent
    ) { padding ->
        val actualBackPress = {
            if (itemId.isNotEmpty()) {
                // Same steps as the final branch of BackHandler. It is used by the GO BACK button
                // on the error panel.
                viewModel.saveNovelProgress(itemId, chapterId, scrollState.value, scrollState.maxValue)
                viewModel.syncNovelWithMangaManager(itemId)
            }
            onBackClick()
        }
        
        // Pulling down does not reload the chapter. It scrolls back to the top and shows the bars.
        PullRefreshBox(
            state = rememberPullToRefreshState(),
            onRefresh = {
                coroutineScope.launch { 
                    scrollState.scrollTo(0)
                    uiVisible.value = true 
                }
            }
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Jump flags are raised by the engine's swipe callbacks and cleared by the
                // SideEffect after they are handled.
                val showChapterJumpNextState = remember { mutableStateOf(false) }
                val showChapterJumpPrevState = remember { mutableStateOf(false) }
                // 1. Content area
                var resolvedNextChapterId = savedNextChapter ?: viewModel.chapterListFull.indexOfFirst { it.id == content?.id }
                    .takeIf { it >= 0 }?.let { viewModel.chapterListFull.getOrNull(it + 1)?.id }
                // Chapter text renders once content has loaded. Otherwise the
                // error panel shows if an error is set, and the spinner shows in every other case.
                if (content != null) {
                    // The engine receives this screen's scrollState, so every progress save here
                    // reads the position the user sees. A centre tap toggles the bars, which also
                    // triggers the progress saver effect.
                    com.ixnonex.aniverse.ui.player.NovelScrollEngine(
                        chapterId = chapterId,
                        html = content,
                        padding = padding,
                        fontScale = savedFontScale,
                        fontFamily = fontFamilyIndex,
                        alignment = savedAlignment,
                        lineHeight = savedLineHeight,
                        isSeamlessSwipe = isSeamlessSwipe,
                        isDark = isDark,
                        viewModel = viewModel,
                        onCenterTap = { uiVisible.value = !uiVisible.value },
                        onSwipeNext = { showChapterJumpNextState.value = true },
                        onSwipePrev = { showChapterJumpPrevState.value = true },
                        topBarTitle = novelTitle, // Title for CW
                        bookId = itemId, // itemId for per-novel progress
                        scrollState = scrollState
                    )

                    // Elastic swipe feedback for next/prev chapter
                    com.ixnonex.aniverse.ui.player.ElasticSwipeFeedback(show = showChapterJumpNextState.value, downward = true, accentColor = com.ixnonex.aniverse.ui.theme.ottAccentGold)
                    // Each feedback indicator is shown while its jump flag is raised. Because the
                    // flags are cleared right after handling, the indicator appears only briefly.
                    com.ixnonex.aniverse.ui.player.ElasticSwipeFeedback(show = showChapterJumpPrevState.value, downward = false, accentColor = com.ixnonex.aniverse.ui.theme.ottAccentGold)

                    // Navigate and reset the jump flags once processed
                    SideEffect {
                        if (showChapterJumpNextState.value) {
                            // SideEffect runs after every successful composition. Clearing the
                            // flag right after navigating makes each swipe navigate once.
                            // On the last chapter resolvedNextChapterId is null and nothing
                            // navigates, but the flag is still cleared.
                            resolvedNextChapterId?.let { if (onNavigateToChapter != null) onNavigateToChapter(it) }
                            showChapterJumpNextState.value = false
                        }
                        // A previous chapter exists only when the current content sits after the
                        // first entry. For example, index 3 navigates to chapterListFull[2]. Index
                        // 0 or a missing chapter (-1) navigates nowhere, but the flag is still
                        // cleared.
                        if (showChapterJumpPrevState.value) {
                            val idx = viewModel.chapterListFull.indexOfFirst { it.id == content?.id }
                            if (idx > 0) {
                                val targetPrev = viewModel.chapterListFull[idx - 1].id
                                if (onNavigateToChapter != null) onNavigateToChapter(targetPrev)
                            }
                            showChapterJumpPrevState.value = false
                        }
                    }
                } else if (chapterError.isNotEmpty()) {
                    // ERROR UI
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center
                    ) {
                        // The error panel appears only while content is null and chapterError is
                        // set.
                        androidx.compose.material3.Text(
                            "Hmm, something went wrong!", 
                            style = androidx.compose.material3.MaterialTheme.typography.titleLarge
                        )
                        androidx.compose.material3.Text(
                            chapterError, 
                            color = Color.Red, 
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                        // Retry clears the error first, so the spinner shows while the chapter is
                        // fetched again. Unlike the load effect, this call does not pass the false
                        // argument.
                        androidx.compose.material3.Button(
                            onClick = { 
                                chapterError = "" 
                                viewModel.fetchNovelChapterContent(itemId, chapterId, content, viewModel.chapterListFull)
                            }, 
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                containerColor = com.ixnonex.aniverse.ui.theme.OttPrimary
                            )
                        ) { 
                            androidx.compose.material3.Text("Retry") 
                        }
                        
                        // The exit button appears from the fifth recognised failure onwards.
                        if (loadFailureCount > 4) {
                            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                            androidx.compose.material3.TextButton(
                                onClick = actualBackPress
                            ) { 
                                androidx.compose.material3.Text("GO BACK", color = androidx.compose.ui.graphics.Color.Red) 
                            }
                        }
                    }
                } else {
                    // LOADING
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        // Shown while content is null and no error is set.
                        androidx.compose.material3.CircularProgressIndicator(
                            color = com.ixnonex.aniverse.ui.theme.OttAccent
                        )
                    }
                }

            // 2. CHAPTER LIST OVERLAY
            androidx.compose.animation.AnimatedVisibility(
                visible = showChapterList.value, enter = androidx.compose.animation.slideInHorizontally { it }, exit = androidx.compose.animation.slideOutHorizontally { it }
            ) {
                // The list state is created each time the overlay becomes visible, so it does not
                // keep its scroll position between openings.
                val listState = androidx.compose.foundation.lazy.rememberLazyListState()
                
                // Scroll to the current chapter when opening the list
                LaunchedEffect(showChapterList.value, 
                    if (viewModel.chapterListFull.isNotEmpty()) viewModel.chapterListFull.first().id else null
                ) {
                    // The list is keyed on its first chapter id as well as the visibility flag, so
                    // it scrolls to the current chapter again when the list is loaded or replaced
                    // while open.
                    if (showChapterList.value && viewModel.chapterListFull.isNotEmpty()) {
                        val index = viewModel.chapterListFull.indexOfFirst { it.id == chapterId }
                        // If the current chapter is not in the list, the list stays at the top.
                        if (index != -1) {
                            listState.scrollToItem(index)
                        }
                    }
                }

                // A 320 dp panel that slides in from the right edge and hides fully when closed.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.width(320.dp).fillMaxHeight().background(com.ixnonex.aniverse.ui.theme.OttSurface)
                ) {
                    // Header with close button
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
                    ) {
                        androidx.compose.material3.Text("Chapters", color = Color.White, fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
                        // Closing the list also shows the bars again.
                        androidx.compose.material3.IconButton(onClick = { 
                            showChapterList.value = false 
                            uiVisible.value = true
                        }) {
                            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                        }
                    }
                    
                    androidx.compose.material3.HorizontalDivider(color = Color.White.copy(alpha = 0.1f))

                    androidx.compose.foundation.lazy.LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f)
                    ) {
                        // Rows are built by index, reading each chapter from the view model's list
                        // on every row composition.
                        items(viewModel.chapterListFull.size) { i ->
                            val ch = viewModel.chapterListFull[i]
                            // The downloaded check runs once per chapter id while its row stays
                            // composed. It is not keyed on download tasks.
                            val isDownloaded = remember(ch.id) {
                                viewModel.downloadManager.isNovelChapterDownloaded(itemId, ch.id)
                            }
                            // The row whose id matches chapterId gets accent-coloured bold text
                            // and a faint background.
                            val isActive = ch.id == chapterId
                            
                            // Highlight active chapter
                            androidx.compose.material3.ListItem(
                                headlineContent = { 
                                    androidx.compose.material3.Text(
                                        ch.title, 
                                        maxLines = 1, 
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        color = if (isActive) com.ixnonex.aniverse.ui.theme.OttAccent else Color.White,
                                        fontWeight = if (isActive) androidx.compose.ui.text.font.FontWeight.Bold else null
                                    ) 
                                },
                                modifier = Modifier.background(if (isActive) Color.White.copy(alpha = 0.05f) else Color.Transparent),
                                trailingContent = {
                                    if (isDownloaded) {
                                        androidx.compose.material3.Icon(
                                            androidx.compose.material.icons.Icons.Default.CloudDone,
                                            contentDescription = "Downloaded",
                                            tint = com.ixnonex.aniverse.ui.theme.ottAccentGold,
                                            modifier = Modifier.size(18.dp)
                                        )
                                    }
                                },
                                supportingContent = {
                                     // Scanlator and update date
                                     val subtitleParts = mutableListOf<String>()
                                     if (ch.scanlator != null) subtitleParts.add(ch.scanlator)
                                     if (ch.updatedAt != null) subtitleParts.add(ch.updatedAt)
                                     if (subtitleParts.isNotEmpty()) {
                                         // The subtitle joins the scanlator and the update date
                                         // with " • ", using only the parts that are present. If
                                         // neither is present, no text is shown.
                                         androidx.compose.material3.Text(
                                             subtitleParts.joinToString(" • "),
                                             color = com.ixnonex.aniverse.ui.theme.ottTextSecondary,
                                             fontSize = 11.sp,
                                             maxLines = 1,
                                             overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                         )
                                     }
                                },
                                onClick = { 
                                    if (onNavigateToChapter != null) onNavigateToChapter(ch.id)
                                    showChapterList.value = false
                                    uiVisible.value = true
                                }
                            )
                            // A 1 dp divider inset by 16 dp on each side, drawn after every row.
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.1f))
                            )
                        }
                    }
                }
            }

            // 3. NEXT/PREV CHAPTER JUMP FEEDBACK
            com.ixnonex.aniverse.ui.player.ElasticSwipeFeedback(show = showChapterJumpNextState.value, downward = true, accentColor = com.ixnonex.aniverse.ui.theme.ottAccentGold)
            com.ixnonex.aniverse.ui.player.ElasticSwipeFeedback(show = showChapterJumpPrevState.value, downward = false, accentColor = com.ixnonex.aniverse.ui.theme.ottAccentGold)

                // 4. Settings overlay (slides in from the left, 320dp wide, scrollable)
                androidx.compose.animation.AnimatedVisibility(
                    visible = showFontSettings.value,
                    enter = androidx.compose.animation.slideInHorizontally(initialOffsetX = { -it }),
                    exit = androidx.compose.animation.slideOutHorizontally(targetOffsetX = { -it })
                ) {
                    // The settings column has its own scroll state, separate from the reader's
                    // scrollState, so scrolling the settings does not move the chapter or its
                    // saved progress.
                    val scrollableState = rememberScrollState()
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier
                            .width(320.dp)
                            .fillMaxHeight()
                            .background(if (isDark) com.ixnonex.aniverse.ui.theme.OttSurface else com.ixnonex.aniverse.ui.theme.md_theme_light_surface)
                            .verticalScroll(scrollableState)
                            .padding(16.dp)
                    ) {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            androidx.compose.material3.Text("Reader Settings", style = com.ixnonex.aniverse.ui.theme.SectionHeaderStyle)
                            // Closing the settings also shows the bars again.
                            androidx.compose.material3.IconButton(onClick = { 
                                showFontSettings.value = false
                                uiVisible.value = true
                            }) {
                                androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Close")
                            }
                        }
                        // The panel below keeps no state of its own. It shows the values collected
                        // from the view model and reports changes through the view model setters,
                        // which come back through the flows collected at the top of this screen.
                        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                        
                        // Reader settings, including the reader theme
                        com.ixnonex.aniverse.ui.player.NovelReaderSettingsPanel(
                            fontScale = savedFontScale,
                            fontFamily = fontFamilyIndex,
                            alignment = savedAlignment,
                            lineHeight = savedLineHeight,
                            seamlessSwipe = isSeamlessSwipe,
                            readerTheme = viewModel.readerTheme,
                            onFontScaleChange = { viewModel.setNovelReaderFontScale(it) },
                            onFontFamilyChange = { viewModel.setNovelReaderFontFamily(it) },
                            onAlignmentChange = { viewModel.setNovelReaderAlignment(it) },
                            onLineHeightChange = { viewModel.setNovelReaderLineHeight(it) },
                            onSeamlessSwipeChange = { viewModel.setNovelReaderSeamlessSwipe(it) },
                            onReaderThemeChange = { viewModel.setReaderTheme(it) },
                            accentColor = com.ixnonex.aniverse.ui.theme.ottAccentGold
                        )
                    }
                }
            }
        }
    }
}
