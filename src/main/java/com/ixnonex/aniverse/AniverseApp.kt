package com.ixnonex.aniverse

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.animation.LocalSharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.rememberSharedPosterCoordinator
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.ui.screens.checkForZenkaiUpdate
import com.ixnonex.aniverse.ui.theme.AniverseTheme
import com.ixnonex.aniverse.ui.theme.ThemeEngineProvider
import com.ixnonex.aniverse.ui.theme.getThemeColors
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
fun App(vm: MainViewModel = viewModel(), deepLinkUri: String? = null) {
    val context = LocalContext.current

    // Refresh data whenever the app returns to the foreground
    val lifecycleOwner = LocalLifecycleOwner.current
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

    val tree = remember { mutableStateOf(listOf("splash")) }
    val currentTab = tree.value.last()

    val backPressedOnce = remember { mutableStateOf(false) }
    val coordinator = rememberSharedPosterCoordinator()

    val hasDetail = vm.activeDetailAnimeId != null || vm.activeDetailMangaId != null || vm.activeDetailNovelSlug != null

    val isViewingDetail = currentTab.startsWith("detail:") || currentTab.startsWith("manga_detail:") || currentTab.startsWith("novel_detail:")

    // Check if we're viewing a player/reader (for back-handler)
    val isViewingPlayerOrReader = currentTab.startsWith("player:") || currentTab.startsWith("manga_reader:") || currentTab.startsWith("novel_reader:")

    // Main tabs only, with no detail, player or reader on top.
    val isMainScreen = currentTab in listOf("home", "browse", "manga", "novel", "profile") && !hasDetail && !isViewingPlayerOrReader

    // Parse detail:XXXX pattern for anime details
    val detailLocalAnimeMediaId = if (currentTab.startsWith("detail:")) {
        currentTab.removePrefix("detail:").toIntOrNull() ?: 0
    } else 0

    // Player route: "player:animeId:episode[:magnet]"
    fun parsePlayerWire(s: String): List<String> {
        if (!s.startsWith("player:")) return emptyList()
        return s.removePrefix("player:").split(":")
    }
    val playerWire = parsePlayerWire(currentTab)
    val localAnimeMediaId = playerWire.getOrNull(0)?.toIntOrNull() ?: 0
    val localEpisodeNumber = playerWire.getOrNull(1)?.toIntOrNull()  ?: 1
    val localTorrentMagnet = playerWire.getOrNull(2)               // null when absent

    // Manga reader route: "manga_reader:source:chapterId". Split at the last ':'
    // since the source id may itself contain ':'.
    fun parseMangaReaderWire(s: String): List<String> {
        if (!s.startsWith("manga_reader:")) return emptyList()
        val body = s.removePrefix("manga_reader:")
        val split = body.lastIndexOf(':')
        return if (split > 0) listOf(body.substring(0, split), body.substring(split + 1)) else listOf(body, "")
    }
    val mangaReaderWire = parseMangaReaderWire(currentTab)
    val mangaReaderSource = MangaRepository.cleanWeebId(mangaReaderWire.getOrNull(0) ?: "")
    val mangaReaderChapter = MangaRepository.cleanChapterId(mangaReaderWire.getOrNull(1) ?: "")

    // Novel reader route: "novel_reader:source:chapter", split at the last ':'
    fun parseNovelReaderWire(s: String): List<String> {
        if (!s.startsWith("novel_reader:")) return emptyList()
        val body = s.removePrefix("novel_reader:")
        val split = body.lastIndexOf(':')
        return if (split > 0) listOf(body.substring(0, split), body.substring(split + 1)) else listOf(body, "")
    }
    val novelReaderWire = parseNovelReaderWire(currentTab)
    val novelReaderSource = novelReaderWire.getOrNull(0) ?: ""
    val novelReaderChapter = novelReaderWire.getOrNull(1) ?: ""


    // Hardware Back Handler mapped to the virtual navigation stack
    val shouldInterceptBack = isViewingPlayerOrReader || hasDetail || tree.value.size > 1
    BackHandler(enabled = shouldInterceptBack) {
        if (isViewingPlayerOrReader) {
            if (currentTab.startsWith("player:")) {
                vm.playerPosition = 0f
                vm.playerDuration = 0f
                vm.isTorrentPlaying = false
                tree.value = listOf("home")
            } else {
                vm.isMangaChapterReaderOpen = false
                vm.isNovelChapterReaderOpen = false
                tree.value = listOf(if (currentTab.startsWith("novel_reader:")) "novel" else "manga")
            }
        } else if (vm.activeDetailAnimeId != null || vm.activeDetailMangaId != null || vm.activeDetailNovelSlug != null) {
            vm.closeAnimeDetail()
            vm.activeDetailMangaId = null
            vm.activeDetailNovelSlug = null
            vm.activeDetailNovelSource = null
            coordinator.clearDetail()
        } else if (tree.value.size > 1) {
            tree.value = tree.value.dropLast(1)
        }
    }

    var pendingUpdateRelease by remember { mutableStateOf<ZenkaiRelease?>(null) }

    // Initial load, then the update check off the main thread.
    LaunchedEffect(Unit) {
        vm.loadInitial()
        withContext(Dispatchers.IO) {
            pendingUpdateRelease = checkForZenkaiUpdate()
        }
    }

    // Deep-link navigation:
    // 1) app-scheme links ("zenkai" / "aniverse"): auth callbacks land the user on profile,
    //    other hosts map to in-app routes.
    // 2) web links with a /<kind>/<id> path open the matching detail screen.
    // 3) plain route strings are pushed as-is.
    LaunchedEffect(deepLinkUri) {
        val uri = deepLinkUri ?: return@LaunchedEffect
        if (uri.isBlank()) return@LaunchedEffect

        try {
            val parsed = Uri.parse(uri)
            val scheme = parsed.scheme?.lowercase(Locale.US)
            val host = parsed.host?.lowercase(Locale.US)
            val segments = parsed.pathSegments

            val route: String? = if (scheme == "zenkai" || scheme == "aniverse") {
                // Scheme-based OAuth / app-link callbacks.
                val callbackType = host ?: segments.firstOrNull()
                val callbackValue = if (host != null) segments.firstOrNull() else segments.getOrNull(1)
                when (callbackType) {
                    "anilist-auth" -> {
                        val fragment = parsed.fragment ?: ""
                        val token = if (fragment.contains("access_token=")) {
                            fragment.substringAfter("access_token=").substringBefore("&")
                        } else parsed.getQueryParameter("access_token")

                        if (!token.isNullOrBlank()) {
                            vm.handleAniListAuthToken(token)
                            appSwitchTab(currentTab, vm, tree, "profile")
                        }
                        null
                    }
                    "mal-auth" -> {
                        val code = parsed.getQueryParameter("code")
                        if (!code.isNullOrBlank()) {
                            vm.handleMalAuthCode(code)
                            appSwitchTab(currentTab, vm, tree, "profile")
                        }
                        null
                    }
                    "notifications" -> "notifications"
                    "community" -> "community"
                    "rewards", "profile", "reward" -> {
                        appSwitchTab(currentTab, vm, tree, "profile")
                        null
                    }
                    "downloads" -> "downloads"
                    "anime" -> if (callbackValue?.toIntOrNull() != null) "detail:$callbackValue" else null
                    "manga" -> if (!callbackValue.isNullOrBlank()) "manga_detail:$callbackValue" else null
                    "novel" -> if (!callbackValue.isNullOrBlank()) "novel_detail:$callbackValue" else null
                    "direct_chat", "dm" -> if (!callbackValue.isNullOrBlank()) "direct_chat:$callbackValue" else null
                    "callback", "login-callback", "auth" -> {
                        vm.checkExistingSession()
                        appSwitchTab(currentTab, vm, tree, "profile")
                        null
                    }
                    else -> null
                }
            } else if (segments.firstOrNull() == "login-callback" || segments.firstOrNull() == "callback") {
                // Path-style login callback.
                vm.checkExistingSession()
                appSwitchTab(currentTab, vm, tree, "profile")
                null
            } else if (segments.size >= 2) {
                // Web link: /<kind>/<id>
                val kind = segments[0].lowercase(Locale.US)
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
                uri
            } else {
                if (uri == "profile") {
                    appSwitchTab(currentTab, vm, tree, "profile")
                }
                null
            }

            if (route != null && currentTab != route) {
                appPush(tree, route)
            }
        } catch (_: Exception) {}
    }

    ThemeEngineProvider(themeSettings = vm.themeSettings) {
        val tColors = getThemeColors(vm.themeSettings.theme)
        val isReduceMotion = vm.themeSettings.isReducedMotionEnabled

        CompositionLocalProvider(
            LocalOverscrollConfiguration provides null,
            LocalSharedPosterCoordinator provides coordinator
        ) {
            AniverseTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = tColors.bg
            ) {
            MainTreeNavigation(
                currentTab = currentTab,
                tree = tree,
                model = vm,
                localAnimeMediaId = detailLocalAnimeMediaId,
                localEpisodeNumber = localEpisodeNumber,
                localTorrentMagnet = localTorrentMagnet,
                coordinator = coordinator,
                mangaReaderSource = mangaReaderSource,
                mangaReaderChapter = mangaReaderChapter,
                novelReaderSource = novelReaderSource,
                novelReaderChapter = novelReaderChapter,
                isMainScreen = isMainScreen,
                backPressedOnce = backPressedOnce,
                isReduceMotion = isReduceMotion,
            )
            MainOverlaysHost(
                currentTab = currentTab,
                localAnimeMediaId = localAnimeMediaId,
                localTorrentMagnet = localTorrentMagnet,
                mangaReaderSource = mangaReaderSource,
                isReduceMotion = isReduceMotion,
                model = vm,
                tree = tree,
                pendingUpdateRelease = pendingUpdateRelease,
            )
            }
            }
        }
    }
}
