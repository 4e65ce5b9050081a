/*
 * Runs the app's whole navigation from one list of route strings held in Compose state, where the
 * last entry picks the screen and the strings themselves carry ids, episodes and chapter ids. App
 * turns lifecycle events, deep links and the hardware back key into pushes, pops and tab switches
 * through a few small helpers that replace the list. Anime, manga and novel details are overlays
 * driven by ids on MainViewModel rather than by stack entries, and any detail:, manga_detail: or
 * novel_detail: route is turned into such an overlay and then popped. appContent layers the route
 * content under the detail, player and reader overlays and the bars, drawer and dialogs, and
 * animatedScreen maps each route to its screen and callbacks.
 */
package com.ixnonex.aniverse

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.ui.animation.LocalSharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.SharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.SharedPosterOverlay
import com.ixnonex.aniverse.ui.animation.SharedTransitionPhase
import com.ixnonex.aniverse.ui.animation.rememberSharedPosterCoordinator
import com.ixnonex.aniverse.ui.components.CompulsoryUsernameDialog
import com.ixnonex.aniverse.ui.components.OttBottomDock
import com.ixnonex.aniverse.ui.components.OttNavDrawer
import com.ixnonex.aniverse.ui.components.OttTopBar
import com.ixnonex.aniverse.ui.screens.AiringScreen
import com.ixnonex.aniverse.ui.screens.AvatarPickerScreen
import com.ixnonex.aniverse.ui.screens.BannerPickerScreen
import com.ixnonex.aniverse.ui.screens.BrowseScreen
import com.ixnonex.aniverse.ui.screens.DecorationClosetScreen
import com.ixnonex.aniverse.ui.screens.DetailScreen
import com.ixnonex.aniverse.ui.screens.DirectChatScreen
import com.ixnonex.aniverse.ui.screens.DiscordHubScreen
import com.ixnonex.aniverse.ui.screens.DownloadsScreen
import com.ixnonex.aniverse.ui.screens.HomeScreen
import com.ixnonex.aniverse.ui.screens.LoginScreen
import com.ixnonex.aniverse.ui.screens.MangaDetailScreen
import com.ixnonex.aniverse.ui.screens.MangaHomeScreen
import com.ixnonex.aniverse.ui.screens.MangaReaderScreen
import com.ixnonex.aniverse.ui.screens.NotificationScreen
import com.ixnonex.aniverse.ui.screens.NovelDetailScreen
import com.ixnonex.aniverse.ui.screens.NovelHomeScreen
import com.ixnonex.aniverse.ui.screens.NovelReaderScreen
import com.ixnonex.aniverse.ui.screens.PlayerScreen
import com.ixnonex.aniverse.ui.screens.ProfileScreen
import com.ixnonex.aniverse.ui.screens.PublicProfileScreen
import com.ixnonex.aniverse.ui.screens.WatchTogetherScreen
import com.ixnonex.aniverse.ui.screens.WatchlistScreen
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.ui.screens.ZenkaiSplashScreen
import com.ixnonex.aniverse.ui.screens.ZenkaiUpdateDialog
import com.ixnonex.aniverse.ui.screens.checkForZenkaiUpdate
import com.ixnonex.aniverse.ui.theme.AniverseTheme
import com.ixnonex.aniverse.ui.theme.ThemeEngineProvider
import com.ixnonex.aniverse.ui.theme.getThemeColors
import com.ixnonex.aniverse.viewmodel.MainViewModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun App(vm: MainViewModel = viewModel(), deepLinkUri: String? = null) {
    val context = LocalContext.current

    // Refresh data whenever the app returns to the foreground
    val lifecycleOwner = LocalLifecycleOwner.current
    // Registers an observer on the current lifecycle owner and removes it in onDispose, so a new
    // owner gets a fresh observer and none stays attached after App leaves composition. Each
    // ON_RESUME reloads social notifications, community posts, novels and events. A lifecycle
    // registry replays events to a newly added observer, so an owner that is already resumed also
    // triggers this once on registration.
    DisposableEffect(lifecycleOwner) {
        val appForegroundLifecycle = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                vm.fetchSocialNotifications()
                vm.loadCommunityPosts()
                vm.loadNovels()
                vm.loadEvents()
            }
        }
        lifecycleOwner.lifecycle.addObserver(appForegroundLifecycle)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(appForegroundLifecycle)
        }
    }
    // A second, separate observer reports foreground state to the model. Both effects are keyed on
    // the same owner, so they are torn down and re-added together.
    DisposableEffect(lifecycleOwner) { observeAppForeground(lifecycleOwner, vm) }

    // The back stack: the last entry is the visible route, and the first value is just splash.
    // Every change assigns a new list instead of mutating the old one, so Compose sees a new value
    // and recomposes.
    val tree = remember { mutableStateOf(listOf("splash")) }
    val currentTab = tree.value.last()

    val backPressedOnce = remember { mutableStateOf(false) }
    val coordinator = rememberSharedPosterCoordinator()

    // Details live on the model, not on the stack, so this is true while any detail overlay is
    // open even when the route underneath is a main tab.
    val hasDetail = vm.activeDetailAnimeId != null || vm.activeDetailMangaId != null || vm.activeDetailNovelSlug != null

    val isViewingDetail = currentTab.startsWith("detail:") || currentTab.startsWith("manga_detail:") || currentTab.startsWith("novel_detail:")

    // Check if we're viewing a player/reader (for back-handler)
    val isViewingPlayerOrReader = currentTab.startsWith("player:") || currentTab.startsWith("manga_reader:") || currentTab.startsWith("novel_reader:")

    // Main tabs only, with no detail, player or reader on top.
    val isMainScreen = currentTab in listOf("home", "browse", "manga", "novel", "profile") && !hasDetail && !isViewingPlayerOrReader

    // Parse detail:XXXX pattern for anime details
    val detailLocalAnimeMediaId = if (currentTab.startsWith("detail:")) {
        // A non-numeric id such as detail:abc falls back to 0; the value is handed to appContent
        // as routeIndex.
        currentTab.removePrefix("detail:").toIntOrNull() ?: 0
    } else 0

    // Player route: "player:animeId:episode[:magnet]"
    fun parsePlayerWire(s: String): List<String> {
        // Splits everything after the prefix at each ':'. For player:21:3:sub this gives [21, 3,
        // sub]. For player:21:3: as pushed by the home screen it gives [21, 3, ""], so the
        // provider part is an empty string, not null. Any other route gives an empty list, and the
        // defaults below apply.
        if (!s.startsWith("player:")) return emptyList()
        return s.removePrefix("player:").split(":")
    }
    val playerWire = parsePlayerWire(currentTab)
    // Missing or non-numeric parts default to anime id 0 and episode 1. A bare player: route
    // splits into [""] and so yields id 0 and episode 1.
    val localAnimeMediaId = playerWire.getOrNull(0)?.toIntOrNull() ?: 0
    val localEpisodeNumber = playerWire.getOrNull(1)?.toIntOrNull()  ?: 1
    // Only a two-part route such as player:21:3 leaves this null. It becomes an empty string when
    // passed to appContent, so the player cannot tell an absent provider from an empty one.
    val localTorrentMagnet = playerWire.getOrNull(2)               // null when absent

    // Manga reader route: "manga_reader:source:chapterId". Split at the last ':'
    // since the source id may itself contain ':'.
    fun parseMangaReaderWire(s: String): List<String> {
        if (!s.startsWith("manga_reader:")) return emptyList()
        val body = s.removePrefix("manga_reader:")
        // For manga_reader:src:part:ch-5 the body is src:part:ch-5. The last ':' sits before ch-5,
        // so the source is src:part and the chapter is ch-5. With no ':' at all, or one only at
        // position 0, the whole body becomes the source and the chapter is empty.
        val split = body.lastIndexOf(':')
        return if (split > 0) listOf(body.substring(0, split), body.substring(split + 1)) else listOf(body, "")
    }
    val mangaReaderWire = parseMangaReaderWire(currentTab)
    // Both parts go through the same MangaRepository clean helpers the push sites use when
    // building the route, so these values match what was written.
    val mangaReaderSource = MangaRepository.cleanWeebId(mangaReaderWire.getOrNull(0) ?: "")
    val mangaReaderChapter = MangaRepository.cleanChapterId(mangaReaderWire.getOrNull(1) ?: "")

    // Novel reader route: "novel_reader:source:chapter", split at the last ':'
    fun parseNovelReaderWire(s: String): List<String> {
        if (!s.startsWith("novel_reader:")) return emptyList()
        val body = s.removePrefix("novel_reader:")
        val split = body.lastIndexOf(':')
        // The novel reader uses the same last-colon split, so a novel slug may contain ':' but the
        // chapter part may not. Unlike the manga parts, these values are used as they are.
        return if (split > 0) listOf(body.substring(0, split), body.substring(split + 1)) else listOf(body, "")
    }
    val novelReaderWire = parseNovelReaderWire(currentTab)
    // Outside a novel reader route the list is empty, so both values become empty strings.
    val novelReaderSource = novelReaderWire.getOrNull(0) ?: ""
    val novelReaderChapter = novelReaderWire.getOrNull(1) ?: ""


    // Hardware Back Handler mapped to the virtual navigation stack
    val shouldInterceptBack = isViewingPlayerOrReader || hasDetail || tree.value.size > 1
    // Back is intercepted only when there is something inside the app to go back to: a player or
    // reader, an open detail overlay, or more than one stack entry. At a lone root entry with no
    // detail the key is not intercepted, and the system's default back behaviour runs.
    BackHandler(enabled = shouldInterceptBack) {
        if (isViewingPlayerOrReader) {
            if (currentTab.startsWith("player:")) {
                // Leaving the player clears its position, duration and torrent flag on the model
                // before the route is dropped. If the stack would become empty, home takes its
                // place.
                vm.playerPosition = 0f
                vm.playerDuration = 0f
                vm.isTorrentPlaying = false
                tree.value = tree.value.dropLast(1).ifEmpty { listOf("home") }
            } else {
                // Both reader flags are cleared because this branch serves either reader. If the
                // drop empties the stack, it falls back to the matching home tab: novel for a
                // novel reader, manga otherwise.
                vm.isMangaChapterReaderOpen = false
                vm.isNovelChapterReaderOpen = false
                tree.value = tree.value.dropLast(1).ifEmpty { listOf(if (currentTab.startsWith("novel_reader:")) "novel" else "manga") }
            }
        } else {
            // Every other case goes to handleBack without a forced pop, so open detail overlays
            // close before the stack is touched.
            handleBack(false, vm, coordinator, currentTab, tree)
        }
    }

    // Holds a release found by the update check. While it is non-null the update dialog shows, and
    // dismissing the dialog writes null back.
    val pendingUpdateRelease = remember { mutableStateOf<ZenkaiRelease?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }

    // Initial load, then the update check off the main thread.
    LaunchedEffect(Unit) {
        vm.loadInitial()
        withContext(Dispatchers.IO) {
            // The check runs only after loadInitial returns, because both calls run in order in
            // one coroutine. A null result keeps the dialog hidden.
            pendingUpdateRelease.value = checkForZenkaiUpdate()
        }
    }

    // Deep-link navigation:
    // 1) app-scheme links ("zenkai" / "aniverse"): auth callbacks land the user on profile,
    //    other hosts map to in-app routes.
    // 2) web links with a /<kind>/<id> path open the matching detail screen.
    // 3) plain route strings are pushed as-is.
    LaunchedEffect(deepLinkUri) {
        // The effect is keyed on deepLinkUri, so a new link restarts it and the same value does
        // not run it again. Null or blank input does nothing.
        val uri = deepLinkUri ?: return@LaunchedEffect
        if (uri.isBlank()) return@LaunchedEffect

        try {
            val parsed = Uri.parse(uri)
            // Scheme and host are lowercased with Locale.US, so matching does not depend on the
            // device locale.
            val scheme = parsed.scheme?.lowercase(Locale.US)
            val host = parsed.host?.lowercase(Locale.US)
            val segments = parsed.pathSegments

            // route is the entry to push. It is null when the link was fully handled here (auth,
            // profile switch) or was not recognised.
            val route: String? = if (scheme == "zenkai" || scheme == "aniverse") {
                // Scheme-based OAuth / app-link callbacks.
                val callbackType = host ?: segments.firstOrNull()
                // An app-scheme link may carry its type in the host or in the first path segment.
                // With host anime and path /21, the type is anime and the value is 21. With no
                // host and path /anime/21, the type is the first segment and the value is the
                // second.
                val callbackValue = if (host != null) segments.firstOrNull() else segments.getOrNull(1)
                when (callbackType) {
                    "anilist-auth" -> {
                        // The token comes from the URL fragment first, cut between access_token=
                        // and the next &, so the fragment access_token=abc&expires_in=9 yields
                        // abc. The query parameter is used only when the fragment has no
                        // access_token=.
                        val fragment = parsed.fragment ?: ""
                        val token = if (fragment.contains("access_token=")) {
                            fragment.substringAfter("access_token=").substringBefore("&")
                        } else parsed.getQueryParameter("access_token")

                        // A null or blank token does nothing. Otherwise the token goes to the
                        // model and the profile tab is shown. The branch returns null either way,
                        // so nothing is pushed.
                        if (!token.isNullOrBlank()) {
                            vm.handleAniListAuthToken(token)
                            switchTab(currentTab, vm, tree, "profile")
                        }
                        null
                    }
                    "mal-auth" -> {
                        // The anilist-auth branch reads a token, while the mal-auth branch reads a
                        // code query parameter. The code reaches the model and the profile tab in
                        // the same way.
                        val code = parsed.getQueryParameter("code")
                        if (!code.isNullOrBlank()) {
                            vm.handleMalAuthCode(code)
                            switchTab(currentTab, vm, tree, "profile")
                        }
                        null
                    }
                    "notifications" -> "notifications"
                    "community" -> "community"
                    "rewards", "profile", "reward" -> {
                        switchTab(currentTab, vm, tree, "profile")
                        null
                    }
                    "downloads" -> "downloads"
                    "anime" -> if (callbackValue?.toIntOrNull() != null) "detail:$callbackValue" else null
                    "manga" -> if (!callbackValue.isNullOrBlank()) "manga_detail:$callbackValue" else null
                    "novel" -> if (!callbackValue.isNullOrBlank()) "novel_detail:$callbackValue" else null
                    "direct_chat", "dm" -> if (!callbackValue.isNullOrBlank()) "direct_chat:$callbackValue" else null
                    "callback", "login-callback", "auth" -> {
                        // Session callbacks only ask the model to re-check its existing session,
                        // then show the profile tab.
                        vm.checkExistingSession()
                        switchTab(currentTab, vm, tree, "profile")
                        null
                    }
                    else -> null
                }
            } else if (segments.firstOrNull() == "login-callback" || segments.firstOrNull() == "callback") {
                // Path-style login callback.
                vm.checkExistingSession()
                // Path-style callbacks, whose first segment is login-callback or callback, act
                // like the app-scheme session callback and push nothing.
                switchTab(currentTab, vm, tree, "profile")
                null
            } else if (segments.size >= 2) {
                // Web link: /<kind>/<id>
                val kind = segments[0].lowercase(Locale.US)
                // The first segment is lowercased and the second is used as the id: /anime/21
                // gives detail:21, while /anime/abc gives null because anime ids must be numeric.
                // Manga and novel ids only need to be non-blank, and any further segments are
                // ignored.
                val id = segments[1]
                when (kind) {
                    "anime" -> if (id.toIntOrNull() != null) "detail:$id" else null
                    "manga" -> if (id.isNotBlank()) "manga_detail:$id" else null
                    "novel" -> if (id.isNotBlank()) "novel_detail:$id" else null
                    else -> null
                }
            } else if (uri.startsWith("detail:") || uri.startsWith("manga_detail:") || uri.startsWith("novel_detail:") || uri.startsWith("direct_chat:")) {
                // Prebuilt route string.
                uri
            } else if (uri == "community" || uri == "notifications" || uri == "downloads") {
                // These three names are pushed as they are.
                uri
            } else {
                // A bare profile string switches tabs rather than pushing, and the branch then
                // returns null.
                if (uri == "profile") {
                    switchTab(currentTab, vm, tree, "profile")
                }
                null
            }

            // The route is pushed on top of the stack unless it equals the route that was showing
            // when the effect started. Any exception during parsing or routing is caught, and the
            // link is dropped with no navigation.
            if (route != null && currentTab != route) {
                pushScreen(tree, route)
            }
        } catch (_: Exception) {}
    }

    // Theme settings come from the model. Their theme choice gives the background colours, and the
    // reduced-motion flag makes appContent use plain fades for every route change.
    ThemeEngineProvider(settings = vm.themeSettings) {
        val tColors = getThemeColors(vm.themeSettings.theme)
        val isReduceMotion = vm.themeSettings.isReducedMotionEnabled

        // Turns off overscroll effects for everything below. Also provides the shared poster
        // coordinator through LocalSharedPosterCoordinator, the same instance that the back logic
        // inspects.
        CompositionLocalProvider(
            LocalOverscrollConfiguration provides null,
            LocalSharedPosterCoordinator provides coordinator
        ) {
            AniverseTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = tColors.bg
            ) {
            // The dock and top bar are allowed only on main routes. The parsed route parameters
            // are handed down so the overlays do not parse the route again.
            appContent(
                sharedPosterCoordinator = coordinator,
                showNav = isMainScreen,
                screen = currentTab,
                model = vm,
                forceFadeTransition = isReduceMotion,
                routeIndex = detailLocalAnimeMediaId,
                backStack = tree,
                playerIndex = localAnimeMediaId,
                playerCount = localEpisodeNumber,
                playerSource = localTorrentMagnet ?: "",
                mangaReaderId = mangaReaderSource,
                mangaReaderChapter = mangaReaderChapter,
                novelReaderSlug = novelReaderSource,
                novelReaderChapter = novelReaderChapter,
                drawerOpen = drawerOpen,
                pendingRelease = pendingUpdateRelease
            )
            }
            }
        }
    }
}

/**
 * Draws the app from the current route. Route content comes first in an AnimatedContent, then the
 * detail, player and reader overlays, then the top bar, drawer, dock and dialogs. Later children
 * of a Box are drawn above earlier ones, so this order is the stacking order. Each AnimatedContent
 * child gets its own route string, so an outgoing screen keeps drawing its old route while the new
 * one animates in.
 */
@Composable
private fun appContent(
    sharedPosterCoordinator: SharedPosterCoordinator,
    showNav: Boolean,
    screen: String,
    model: MainViewModel,
    forceFadeTransition: Boolean,
    routeIndex: Int,
    backStack: MutableState<List<String>>,
    playerIndex: Int,
    playerCount: Int,
    playerSource: String,
    mangaReaderId: String,
    mangaReaderChapter: String,
    novelReaderSlug: String,
    novelReaderChapter: String,
    drawerOpen: MutableState<Boolean>,
    pendingRelease: MutableState<ZenkaiRelease?>
) {
    // Root Box: shared poster overlay first, the main content and overlays on top of it
    Box(Modifier.fillMaxSize()) {

        // Drawn first, so it sits beneath the route content and every overlay.
        SharedPosterOverlay(sharedPosterCoordinator)

        // Inner Box: main app content (navigation + detail host)
        Box(Modifier.fillMaxSize()) {

            // ── Main navigation content ──────────────────────────────────────────────
            AnimatedContent(
                targetState = screen,
                transitionSpec = {
                    val navTabIds = listOf("home", "browse", "manga", "novel", "profile")
                    val fromIndex = navTabIds.indexOf(initialState)
                    val toIndex  = navTabIds.indexOf(targetState)
                    
                    // Spring used for the horizontal slide between tabs
                    val tabSpring = spring<androidx.compose.ui.unit.IntOffset>(
                        stiffness = 400f,
                        dampingRatio = 0.82f
                    )
                    
                    if (forceFadeTransition) {
                        // Fast plain fade when a fade is forced
                        fadeIn(animationSpec = tween(120)) togetherWith
                        fadeOut(animationSpec = tween(100))
                    }
                    // Horizontal slide between bottom-nav tabs
                    else if (fromIndex >= 0 && toIndex >= 0) {
                        // Reached only when both routes are tabs, since indexOf gives -1 for
                        // anything else. Moving to a higher index brings the new tab in from the
                        // right. For home to manga (0 to 2) on a 1080 px wide screen, the new
                        // content starts 216 px to the right and the old content moves 194 px left
                        // (1080 × 0.18 = 194.4, truncated).
                        val goingRight = toIndex > fromIndex
                        if (goingRight) {
                            slideInHorizontally(
                                animationSpec = tabSpring,
                                initialOffsetX = { fullWidth -> (fullWidth * 0.20f).toInt() }
                            ) + fadeIn(tween(260)) + scaleIn(spring(0.82f, 400f), initialScale = 0.96f) togetherWith
                            slideOutHorizontally(
                                animationSpec = tween(200),
                                targetOffsetX = { fullWidth -> -(fullWidth * 0.18f).toInt() }
                            ) + fadeOut(tween(180)) + scaleOut(tween(200), targetScale = 0.97f)
                        } else {
                            // Going to a lower index mirrors the offsets: the new tab enters from
                            // 20% to the left and the old one leaves 18% to the right.
                            slideInHorizontally(
                                animationSpec = tabSpring,
                                initialOffsetX = { fullWidth -> -(fullWidth * 0.20f).toInt() }
                            ) + fadeIn(tween(260)) + scaleIn(spring(0.82f, 400f), initialScale = 0.96f) togetherWith
                            slideOutHorizontally(
                                animationSpec = tween(200),
                                targetOffsetX = { fullWidth -> (fullWidth * 0.18f).toInt() }
                            ) + fadeOut(tween(180)) + scaleOut(tween(200), targetScale = 0.97f)
                        }
                    } else {
                        // Transitions for detail and other pushed routes
                        val isTargetDetail = targetState.startsWith("detail:") || targetState.startsWith("manga_detail:") || targetState.startsWith("novel_detail:")
                        // The checks run in order, so entering a detail route wins over leaving
                        // one. These routes stay on screen only briefly, because animatedScreen
                        // pops them once the model-side detail is open.
                        val isInitialDetail = initialState.startsWith("detail:") || initialState.startsWith("manga_detail:") || initialState.startsWith("novel_detail:")
                        
                        if (isTargetDetail) {
                            // Entering a detail route: fade in with a slight scale
                            (fadeIn(animationSpec = tween(280)) + scaleIn(animationSpec = tween(280), initialScale = 0.98f)) togetherWith
                            fadeOut(animationSpec = tween(200))
                        } else if (isInitialDetail) {
                            // Leaving a detail route: plain crossfade
                            fadeIn(animationSpec = tween(220)) togetherWith fadeOut(animationSpec = tween(200))
                        } else {
                            // Player, reader and several pushed screens share a slide in from the
                            // right. The entering check runs before the leaving check, so a change
                            // between two such routes uses the entering animation.
                            val isTargetPlayer = targetState.startsWith("player:") || targetState.startsWith("manga_reader:") || targetState.startsWith("novel_reader:") || targetState == "watchlist" || targetState == "browse" || targetState == "airing" || targetState == "decorations" || targetState == "downloads" || targetState.startsWith("public_profile:")
                            val isInitialPlayer = initialState.startsWith("player:") || initialState.startsWith("manga_detail:") || initialState.startsWith("manga_reader:") || initialState.startsWith("novel_detail:") || initialState.startsWith("novel_reader:") || initialState == "watchlist" || initialState == "browse" || initialState == "airing" || initialState == "decorations" || initialState == "downloads" || initialState.startsWith("public_profile:")
                            
                            if (isTargetPlayer) {
                                (slideInHorizontally(
                                    animationSpec = spring(0.82f, 400f),
                                    initialOffsetX = { (it * 0.28f).toInt() }   // content enters from 28% to the right
                                ) + fadeIn(tween(240)) + scaleIn(tween(240), initialScale = 0.95f)) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(200),
                                    targetOffsetX = { -(it * 0.15f).toInt() }   // old content recedes slightly left
                                ) + fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.96f)
                            } else if (isInitialPlayer) {
                                // Coming back from one of those routes reverses the motion: the
                                // new content enters from 15% to the left while the old one leaves
                                // 28% to the right.
                                slideInHorizontally(
                                    animationSpec = tween(220),
                                    initialOffsetX = { -(it * 0.15f).toInt() }
                                ) + fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(220),
                                    targetOffsetX = { (it * 0.28f).toInt() }
                                ) + fadeOut(tween(180)) + scaleOut(tween(220), targetScale = 0.95f)
                            } else {
                                // Leaving splash, or going to it, uses a slower 350 ms crossfade.
                                // Every remaining change uses a short fade with a slight scale.
                                when (initialState) {
                                    "splash" -> {
                                        // Crossfade out of the splash screen
                                        fadeIn(animationSpec = tween(350)) togetherWith fadeOut(animationSpec = tween(350))
                                    }
                                    else -> {
                                        if (targetState == "splash") {
                                            fadeIn(animationSpec = tween(350)) togetherWith fadeOut(animationSpec = tween(350))
                                        } else {
                                            // Any other route change
                                            fadeIn(animationSpec = tween(200)) + scaleIn(animationSpec = tween(200), initialScale = 0.98f) togetherWith
                                            fadeOut(animationSpec = tween(180))
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
                label = "route_transition"
            ) { currentScreen ->
                animatedScreen(model, screen, routeIndex, backStack, currentScreen)
            }

            // ── Detail overlays ────
            // Anime detail overlay
        val activeAnimeId = model.activeDetailAnimeId
        // Detail overlays follow the model's active ids, not the route. Each one fades in over 200
        // ms and vanishes at once on close, because its exit fade lasts 0 ms. Anime, manga and
        // novel overlays are drawn in that order, so a later one covers an earlier one if more
        // than one id is set.
        AnimatedVisibility(
            visible = activeAnimeId != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),      // instant
        ) {
            AnimeDetailContent(
                animeId = activeAnimeId,
                model = model,
                coordinator = sharedPosterCoordinator,
                state = backStack,
                scope = this,
            )
        }

        // Manga detail overlay
        val activeMangaId = model.activeDetailMangaId
        AnimatedVisibility(
            visible = activeMangaId != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),
        ) {
            MangaDetailContent(
                mangaId = activeMangaId,
                model = model,
                coordinator = sharedPosterCoordinator,
                state = backStack,
                scope = this,
            )
        }

        // Novel detail overlay
        val activeNovelSlug = model.activeDetailNovelSlug
        AnimatedVisibility(
            visible = activeNovelSlug != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),
        ) {
            NovelDetailContent(
                novelSlug = activeNovelSlug,
                model = model,
                coordinator = sharedPosterCoordinator,
                state = backStack,
                scope = this,
            )
        }

        // ── Player overlay (always on top of the detail overlay) ──────────────────
        val isPlayer = screen.startsWith("player:")
        // Player and reader overlays are keyed on the route, not on the model, and come after the
        // detail overlays, so they cover an open detail. Their route entry draws only an empty Box
        // in animatedScreen, so the overlay is the visible player or reader.
        AnimatedVisibility(
            visible  = isPlayer,
            enter    = fadeIn(tween(200)),
            exit     = fadeOut(tween(200))
        ) {
            PlayerContent(isPlayer, model, playerIndex, playerCount, playerSource, backStack, this)
        }

        // ── Manga Reader overlays (always on top) ──────────────────────────
        val isMangaReader = screen.startsWith("manga_reader:")
        AnimatedVisibility(
            visible  = isMangaReader,
            enter    = fadeIn(tween(200)),
            exit     = fadeOut(tween(200))
        ) {
            MangaReaderContent(isMangaReader, model, mangaReaderId, mangaReaderChapter, backStack, this)
        }

        // ── Novel Reader overlay ───────────────────────────────
        val isNovelReader = screen.startsWith("novel_reader:")
        AnimatedVisibility(
            visible = isNovelReader,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200))
        ) {
            NovelReaderContent(isNovelReader, model, novelReaderSlug, novelReaderChapter, backStack, this)
        }

    } // end inner content Box

    // ── Top bar overlay ─────────────────────────────────────────────────────────
    // Hidden on the profile and browse routes
    if (showNav && screen != "profile" && screen != "browse") {
        // Search switches to the browse tab, which resets the stack. Notifications are pushed on
        // top of the current stack instead.
        OttTopBar(
            modifier = Modifier.align(Alignment.TopCenter),
            onMenuClick = { writeFlag(drawerOpen, true) },
            onSearchClick = {
                switchTab(screen, model, backStack, "browse")
            },
            onNotificationsClick = {
                pushScreen(backStack, "notifications")
            }
        )
    }

    // ── Navigation drawer modal overlay ───────────────────────────────────────────
    OttNavDrawer(
        isOpen = readFlag(drawerOpen),
        onClose = { writeFlag(drawerOpen, false) },
        onNavigate = { route ->
            val tabs = listOf("home", "browse", "manga", "novel", "profile")
            if (tabs.contains(route)) {
                // Drawer picks that name a main tab replace the stack through switchTab. Any other
                // route is pushed, so back returns to the screen the drawer was opened from.
                switchTab(screen, model, backStack, route)
            } else {
                pushScreen(backStack, route)
            }
        }
    )

    // ── Bottom dock overlay ─────────────────────────────────────────────────────
    if (showNav) {
        // The dock shows the current route and switches tabs. Tapping the tab that is already
        // active does nothing, because switchTab returns early when the tab is unchanged.
        OttBottomDock(
            active = screen,
            onTabClick = { switchTab(screen, model, backStack, it) },
            profileAvatar = model.userProfile.avatarUrl,
            profileDecorationId = model.userProfile.avatarDecorationId,
            profileFrameId = model.userProfile.avatarFrameId,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }

    // ── Mandatory Username Dialog ──────────────────────────────────────────────────
    if (model.authState is AuthState.LoggedIn && (model.isUsernameSetupRequired || model.userProfile.username.isBlank()) && !model.authLoading && screen != "login") {
        // Shown while the user is logged in, auth is not loading and the route is not login,
        // whenever the model asks for username setup or the profile username is blank. It stays up
        // until one of those conditions changes.
        CompulsoryUsernameDialog(model, {})
    }

    // ── Update available dialog ────────────────────────
    currentRelease(pendingRelease)?.let { release ->
        ZenkaiUpdateDialog(release) { setRelease(pendingRelease, null) }
    }
}
}

// The content blocks for the anime, manga and novel detail and reader screens and the player,
// plus the setters for the navigation stack and the release state.
private fun openHome(model: MainViewModel, state: MutableState<List<String>>) {
    // Called when the splash finishes. The stack becomes only home, which drops the splash entry,
    // and home data loads only if trending is still empty.
    setStack(state, listOf("home"))
    if (model.trending.isEmpty()) model.loadHome()
}

@Composable
private fun AnimeDetailContent(
    animeId: Int?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    // A null id draws nothing, so the overlay is empty once the model clears its id. The callbacks
    // below are remembered so they keep the same identity across recompositions.
    animeId?.let { id ->
        val goBack = remember(coordinator, model) {
            {
                // While the shared poster transition is presented or still moving forward, closing
                // is handed to coordinator.returnBack with the close as its callback. In any other
                // phase the detail closes directly. handleBack applies the same rule to the
                // hardware key.
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeAnimeDetail() }
                } else {
                    model.closeAnimeDetail()
                }
            }
        }
        // remember without keys keeps the first lambda; it captures only the stack state object,
        // which does not change. The route takes the form player:<id>:<episode>:<provider id>.
        val openPlayer = remember { { animeId: Int, episode: Int, provider: Provider -> pushScreen(state, "player:$animeId:$episode:${provider.id}") } }
        // Creates a room titled with the anime title followed by Watch Party. Only a non-null room
        // closes the detail and pushes watchtogether:<room id>; a null room leaves everything as
        // it was.
        val openWatchTogether = remember(model) {
            { anime: Anime, episode: Int ->
                model.createWatchTogetherRoom("${anime.title} Watch Party", anime, episode, onCreated = { room ->
                    if (room != null) {
                        model.closeAnimeDetail()
                        pushScreen(state, "watchtogether:${room.id}")
                    }
                })
            }
        }
        DetailScreen(
            model = model,
            animeId = id,
            onBack = goBack,
            onPlay = openPlayer,
            onWatchTogether = openWatchTogether,
        )
    }
}

@Composable
private fun MangaDetailContent(
    mangaId: String?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    mangaId?.let { id ->
        val goBack = remember(coordinator, model) {
            {
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeMangaDetail() }
                } else {
                    model.closeMangaDetail()
                }
            }
        }
        // Ids are cleaned with the same MangaRepository helpers that App applies when it parses
        // the reader route.
        val openReader = remember { { mId: String, chId: String -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") } }
        MangaDetailScreen(
            model = model,
            weebId = id,
            onBack = goBack,
            onReadChapter = openReader
        )
    }
}

@Composable
private fun NovelDetailContent(
    novelSlug: String?,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    novelSlug?.let { slug ->
        val goBack = remember(coordinator, model) {
            {
                if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
                    coordinator.returnBack { model.closeNovelDetail() }
                } else {
                    model.closeNovelDetail()
                }
            }
        }
        // Slugs go into the route unchanged. App splits at the last ':', so the chapter slug must
        // not contain one.
        val openReader = remember { { nSlug: String, chSlug: String -> pushScreen(state, "novel_reader:$nSlug:$chSlug") } }
        NovelDetailScreen(
            model = model,
            novelSlug = slug,
            onBack = goBack,
            onReadChapter = openReader
        )
    }
}

@Composable
private fun PlayerContent(
    visible: Boolean,
    model: MainViewModel,
    animeId: Int,
    episode: Int,
    providerId: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        // Exiting pops the top entry, which is the player route, and does nothing when it is the
        // only entry.
        val onExit = remember { { popScreen(state) } }
        PlayerScreen(
            model = model,
            animeId = animeId,
            episode = episode,
            providerId = providerId,
            onExit = onExit
        )
    }
}

@Composable
private fun MangaReaderContent(
    visible: Boolean,
    model: MainViewModel,
    mangaId: String,
    chapterId: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        val exit = remember(model) {
            {
                // Storage data is refreshed first. Then every manga_reader entry is removed, not
                // only the top one, and an empty result falls back to the manga tab.
                model.refreshStorageData()
                val stack = currentBackStack(state).filterNot { it.startsWith("manga_reader:") }
                setStack(state, stack.ifEmpty { listOf("manga") })
            }
        }
        // Keyed on mangaId because the lambda captures it. A chapter change replaces all reader
        // entries with one new entry, so the stack does not grow per chapter: [manga,
        // manga_reader:x:1] becomes [manga, manga_reader:x:2].
        val onChapChange = remember(mangaId) {
            { newCh: String ->
                // Replace the reader entry with one for the new chapter
                val safeNewCh = MangaRepository.cleanChapterId(newCh)
                val stack = currentBackStack(state).filterNot { it.startsWith("manga_reader:") }
                setStack(state, stack + "manga_reader:$mangaId:$safeNewCh")
            }
        }
        MangaReaderScreen(
            model = model,
            mangaId = mangaId,
            chapterId = chapterId,
            onExit = exit,
            onChapterChanged = onChapChange
        )
    }
}

@Composable
private fun NovelReaderContent(
    visible: Boolean,
    model: MainViewModel,
    novelSlug: String,
    chapterSlug: String,
    state: MutableState<List<String>>,
    scope: AnimatedVisibilityScope
) {
    if (visible) {
        val exit = remember {
            {
                // Same removal as the manga reader, falling back to the novel tab, but without a
                // storage refresh.
                val stack = currentBackStack(state).filterNot { it.startsWith("novel_reader:") }
                setStack(state, stack.ifEmpty { listOf("novel") })
            }
        }
        val onChapChange = remember(novelSlug) {
            { newCh: String ->
                // Replace the reader entry with one for the new chapter
                val stack = currentBackStack(state).filterNot { it.startsWith("novel_reader:") }
                // Keyed on novelSlug, which the lambda captures. The new chapter slug is used as
                // given.
                setStack(state, stack + "novel_reader:$novelSlug:$newCh")
            }
        }
        NovelReaderScreen(
            model = model,
            novelSlug = novelSlug,
            chapterSlug = chapterSlug,
            onExit = exit,
            onChapterChanged = onChapChange
        )
    }
}

/**
 * Most stack changes pass through here. Callers always hand in a new list, so state observers see
 * every change.
 */
private fun setStack(stack: MutableState<List<String>>, value: List<String>) {
    stack.value = value
}

/**
 * Writing null hides the update dialog.
 */
private fun setRelease(state: MutableState<ZenkaiRelease?>, value: ZenkaiRelease?) {
    state.value = value
}

/**
 * Start and resume mark the app as foreground; pause and stop mark it as background. On return the
 * model therefore sees true twice (start, then resume), and on leaving it sees false twice (pause,
 * then stop). Create, destroy and other events are ignored, and the returned onDispose removes the
 * observer.
 */
private fun DisposableEffectScope.observeAppForeground(owner: LifecycleOwner, model: MainViewModel): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME,
            Lifecycle.Event.ON_START -> model.setAppForeground(true)
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP -> model.setAppForeground(false)
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Reads the stack at call time, so a callback built earlier still acts on the latest stack.
 */
private fun currentBackStack(state: MutableState<List<String>>): List<String> = state.value

/**
 * Read at composition time, so the drawer recomposes when the flag is written.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Appends without a duplicate check, so pushing the route already on top adds a second copy.
 */
private fun pushScreen(state: MutableState<List<String>>, screen: String) {
    setStack(state, currentBackStack(state) + screen)
}

/**
 * Never removes the last entry: with one entry this does nothing, so a pop cannot empty the stack.
 */
private fun popScreen(state: MutableState<List<String>>) {
    if (currentBackStack(state).size > 1) {
        setStack(state, currentBackStack(state).dropLast(1))
    }
}

/**
 * Does nothing when the current route already equals the tab. Otherwise the whole stack becomes
 * just that tab, dropping pushed screens, and the tab's data loads. Airing, browse and home load
 * only when their lists are empty, watchlist and profile always refresh storage, and manga and
 * novel always reload. For example, switching from [profile, notifications] to manga gives
 * [manga].
 */
private fun switchTab(current: String, model: MainViewModel, state: MutableState<List<String>>, tab: String) {
    if (current == tab) return
    setStack(state, listOf(tab))
    when (tab) {
        "airing" -> if (model.airing.isEmpty()) model.loadAiring()
        "browse" -> if (model.browse.isEmpty()) model.loadBrowse()
        "home" -> if (model.trending.isEmpty()) model.loadHome()
        "watchlist" -> model.refreshStorageData()
        "profile" -> model.refreshStorageData()
        "manga" -> model.loadMangaHome()
        "novel" -> model.loadNovelHome()
    }
}

/**
 * Chooses what a back press closes, in priority order: a forced pop, then an open anime, manga or
 * novel detail, then a detail: route, then a plain pop. Only the first match runs, so with both an
 * anime and a manga detail open, only the anime detail closes.
 */
private fun handleBack(
    forcePop: Boolean,
    model: MainViewModel,
    coordinator: SharedPosterCoordinator,
    screen: String,
    state: MutableState<List<String>>,
) {
    if (forcePop) {
        popScreen(state)
        return
    }
    if (model.activeDetailAnimeId != null) {
        // returnBack is used only in the presented or forward phases. In other phases the close
        // happens at once.
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeAnimeDetail() }
        } else {
            model.closeAnimeDetail()
        }
    } else if (model.activeDetailMangaId != null) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeMangaDetail() }
        } else {
            model.closeMangaDetail()
        }
    } else if (model.activeDetailNovelSlug != null) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            coordinator.returnBack { model.closeNovelDetail() }
        } else {
            model.closeNovelDetail()
        }
    } else if (screen.startsWith("detail:")) {
        if (coordinator.phase == SharedTransitionPhase.PRESENTED || coordinator.phase == SharedTransitionPhase.FORWARD) {
            // A detail: route on top still goes through the coordinator, which here pops the route
            // instead of closing a model-side detail.
            coordinator.returnBack { popScreen(state) }
        } else {
            popScreen(state)
        }
    } else {
        popScreen(state)
    }
}

/**
 * Non-null means the update dialog should be shown.
 */
private fun currentRelease(state: MutableState<ZenkaiRelease?>): ZenkaiRelease? = state.value

// Picks the composable for the current route and wires its navigation callbacks.
@Composable
private fun AnimatedContentScope.animatedScreen(model: MainViewModel, tab: String, detailId: Int, state: MutableState<List<String>>, s: String) {
    // s is the route this AnimatedContent child was created for. It can differ from tab, the
    // current route, while a transition runs. Screens are chosen from s, and tab is used only as
    // the current route passed to switchTab. A route that matches no branch draws nothing.
    when {
        s == "splash" -> {
            // When the splash completes, openHome replaces the stack with home.
            ZenkaiSplashScreen(onDone = { openHome(model, state) })
        }
        s == "home" -> {
            // Player routes pushed from here end in ':' with no provider part, which the parser in
            // App turns into an empty provider id.
            HomeScreen(
                model = model,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onNovelOpen = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") }
            )
        }
        s == "manga" -> {
            MangaHomeScreen(
                model = model,
                onMangaClick = { model.openMangaDetail(it) },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onDownloads = { pushScreen(state, "downloads") }
            )
        }
        s == "novel" -> {
            NovelHomeScreen(
                model = model,
                onNovelClick = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") },
                onDownloads = { pushScreen(state, "downloads") }
            )
        }
        s == "browse" -> {
            // A back action is offered only when browse was pushed above another entry. After
            // switchTab the stack is [browse] alone, so onBack is null.
            val backClick = if (currentBackStack(state).size > 1 && currentBackStack(state).last() == "browse") {
                { popScreen(state) }
            } else null
            
            BrowseScreen(
                model = model, 
                onBack = backClick, 
                onAnimeClick = { model.openAnimeDetail(it) }
            )
        }
        s == "airing" -> {
            AiringScreen(model = model, onAnimeClick = { model.openAnimeDetail(it) })
        }
        s == "profile" -> {
            // The home action switches tabs from tab, the current route, so it resets the stack.
            // Every other action pushes a screen or opens a model-side detail.
            ProfileScreen(
                model = model,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaClick = { model.openMangaDetail(it) },
                onWatchlistManga = { pushScreen(state, "watchlist:manga") },
                onWatchlistNovel = { pushScreen(state, "watchlist:novel") },
                onHomeTab = { switchTab(tab, model, state, "home") },
                onWatchlist = { pushScreen(state, "watchlist") },
                onLogin = { pushScreen(state, "login") },
                onAvatarPicker = { pushScreen(state, "avatar_picker") },
                onBannerPicker = { pushScreen(state, "banner_picker") },
                onDecorations = { pushScreen(state, "decorations") },
                onNotifications = { pushScreen(state, "notifications") },
                onCommunityRankings = { pushScreen(state, "community_rankings") },
                onPublicProfile = { userId -> pushScreen(state, "public_profile:$userId") }
            )
        }
        s == "notifications" -> {
            // onPush puts any route string the notification screen hands over straight onto the
            // stack.
            NotificationScreen(
                model = model,
                onBack = { popScreen(state) },
                onDiscordHub = { pushScreen(state, "discord_hub") },
                onDirectChat = { partnerId -> pushScreen(state, "direct_chat:$partnerId") },
                onLogin = { pushScreen(state, "login") },
                onPush = { pushScreen(state, it) }
            )
        }
        s == "downloads" -> {
            DownloadsScreen(
                model = model,
                onBack = { popScreen(state) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onNovelReaderOpen = { novelSlug, chapterSlug -> pushScreen(state, "novel_reader:$novelSlug:$chapterSlug") },
                onMangaReaderOpen = { mangaId, chapterId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mangaId)}:${MangaRepository.cleanChapterId(chapterId)}") }
            )
        }
        s == "decorations" -> {
            DecorationClosetScreen(
                model = model,
                onBack = { popScreen(state) }
            )
        }
        // Five route names share the hub screen, so community, discord, rankings and their
        // variants all reach the same composable.
        s == "discord_hub" || s == "community" || s == "discord" || s == "community_rankings" || s == "rankings" -> {
            DiscordHubScreen(onBack = { popScreen(state) }, onUserProfileClick = { userId -> pushScreen(state, "public_profile:$userId") }, vm = model)
        }
        s.startsWith("direct_chat:") -> {
            // Everything after the prefix is the partner id, including any further ':'.
            val partnerId = s.removePrefix("direct_chat:")
            DirectChatScreen(
                partnerId = partnerId,
                model = model,
                onBack = { popScreen(state) },
                onPublicProfile = { userId -> pushScreen(state, "public_profile:$userId") },
                onAnimeClick = { id -> model.openAnimeDetail(id) }
            )
        }
        s.startsWith("public_profile:") -> {
            val profileUserId = s.removePrefix("public_profile:")
            PublicProfileScreen(
                profileUserId = profileUserId,
                model = model,
                onBack = { popScreen(state) },
                onAnimeClick = { id -> model.openAnimeDetail(id) },
                onMangaClick = { slug -> model.openMangaDetail(slug) },
                onNovelClick = { slug -> model.openNovelDetail(slug) },
                onDirectChat = { userId -> pushScreen(state, "direct_chat:$userId") }
            )
        }
        s == "watchtogether" || s.startsWith("watchtogether:") -> {
            // removePrefix leaves a bare watchtogether unchanged, so that case is matched by name.
            // watchtogether and watchtogether: both give a null room, while watchtogether:abc
            // gives abc.
            val initialRoom = s.removePrefix("watchtogether:").let { if (it == "watchtogether" || it.isBlank()) null else it }
            WatchTogetherScreen(model = model, onBack = { popScreen(state) }, initialRoom = initialRoom)
        }
        s == "login" -> {
            LoginScreen(
                model = model,
                onBack = { popScreen(state) },
                onDone = { popScreen(state) }
            )
        }
        s == "avatar_picker" -> {
            // Picking saves the URL to the cloud profile and then pops the picker. Back pops
            // without saving.
            AvatarPickerScreen(
                currentUrl = model.userProfile.avatarUrl,
                onPick = { picked ->
                    model.updateCloudProfile(avatarUrl = picked)
                    popScreen(state)
                },
                onBack = { popScreen(state) }
            )
        }
        s == "banner_picker" -> {
            BannerPickerScreen(
                currentUrl = model.userProfile.bannerUrl,
                onPick = { picked ->
                    model.updateCloudProfile(bannerUrl = picked)
                    popScreen(state)
                },
                onBack = { popScreen(state) }
            )
        }
        s.startsWith("watchlist") -> {
            // Order matters because contains tests for a substring. watchlist:manga_history also
            // contains :manga, so it is checked first and gives 3 rather than 2. Plain watchlist
            // and unknown suffixes give tab 0.
            val tabIdx = when {
                s.contains(":manga_history") -> 3
                s.contains(":manga") -> 2
                s.contains(":anime_history") -> 1
                s.contains(":novel") -> 4
                else -> 0
            }
            // Back is offered only when the watchlist is not the only stack entry.
            WatchlistScreen(
                model = model,
                initialTab = tabIdx,
                onAnimeClick = { model.openAnimeDetail(it) },
                onPlayerOpen = { id, ep -> pushScreen(state, "player:$id:$ep:") },
                onMangaClick = { model.openMangaDetail(it) },
                onMangaReaderOpen = { mId, chId -> pushScreen(state, "manga_reader:${MangaRepository.cleanWeebId(mId)}:${MangaRepository.cleanChapterId(chId)}") },
                onNovelClick = { model.openNovelDetail(it) },
                onNovelReaderOpen = { nSlug, chSlug -> pushScreen(state, "novel_reader:$nSlug:$chSlug") },
                onBack = if (currentBackStack(state).size > 1) { { popScreen(state) } } else null
            )
        }
        // Deep-link detail routes hand off to the model and leave the route.
        s.startsWith("detail:") -> {
            // Keyed on this route's own id: detailId follows the current route, which is another
            // one once this route animates out. The detail is opened first and the route is then
            // popped, so the "detail:" entry does not stay on the stack.
            val id = s.removePrefix("detail:").toIntOrNull() ?: 0
            LaunchedEffect(id) {
                model.openAnimeDetail(id)
                popScreen(state)
            }
        }
        s.startsWith("manga_detail:") -> {
            val slug = s.removePrefix("manga_detail:")
            // Same hand-off as the anime route: the slug is passed as it is, and the route is
            // popped right after the manga detail is opened.
            LaunchedEffect(slug) {
                model.openMangaDetail(slug)
                popScreen(state)
            }
        }
        s.startsWith("novel_detail:") -> {
            val slug = s.removePrefix("novel_detail:")
            LaunchedEffect(slug) {
                model.openNovelDetail(slug)
                popScreen(state)
            }
        }
        // Player and reader routes draw only an empty full-size Box here. The visible screen comes
        // from the overlays in appContent, which read the same route.
        s.startsWith("player:") || s.startsWith("manga_reader:") || s.startsWith("novel_reader:") -> {
            Box(modifier = Modifier.fillMaxSize())
        }
        else -> {}
    }
}
