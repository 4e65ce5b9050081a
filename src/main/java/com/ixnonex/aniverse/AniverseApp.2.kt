package com.ixnonex.aniverse

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.ui.animation.SharedPosterCoordinator
import com.ixnonex.aniverse.ui.animation.SharedPosterOverlay
import com.ixnonex.aniverse.ui.components.CompulsoryUsernameDialog
import com.ixnonex.aniverse.ui.components.OttBottomDock
import com.ixnonex.aniverse.ui.components.OttNavDrawer
import com.ixnonex.aniverse.ui.components.OttTopBar
import com.ixnonex.aniverse.ui.screens.ZenkaiRelease
import com.ixnonex.aniverse.ui.screens.ZenkaiUpdateDialog
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Root layout of the app. Routes animate on screen changes, and the detail, player and reader
 * overlays are keyed by model ids or route prefixes. Navigation chrome and dialogs are drawn last.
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

        // Declared first, so the route content and every overlay declared after it paint above it.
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
                        // Direction comes from each route's position in navTabIds, not from the
                        // back stack. Home (0) to manga (2) is rightward: at a width of 1080 px
                        // the new tab starts at 216 px and the old one slides to -194 px.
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
                        val isInitialDetail = initialState.startsWith("detail:") || initialState.startsWith("manga_detail:") || initialState.startsWith("novel_detail:")
                        
                        // Detail checks run before the pushed-route checks, so any change into or
                        // out of a "detail:", "manga_detail:" or "novel_detail:" route ends in one
                        // of these two fades.
                        if (isTargetDetail) {
                            // Entering a detail route: fade in with a slight scale
                            (fadeIn(animationSpec = tween(280)) + scaleIn(animationSpec = tween(280), initialScale = 0.98f)) togetherWith
                            fadeOut(animationSpec = tween(200))
                        } else if (isInitialDetail) {
                            // Leaving a detail route: plain crossfade
                            fadeIn(animationSpec = tween(220)) togetherWith fadeOut(animationSpec = tween(200))
                        } else {
                            // Reached only when at least one side is not a bottom-nav tab, so
                            // "browse" is treated as a pushed route only next to a non-tab route.
                            // A target match wins over an initial match.
                            val isTargetPlayer = targetState.startsWith("player:") || targetState.startsWith("manga_reader:") || targetState.startsWith("novel_reader:") || targetState == "watchlist" || targetState == "browse" || targetState == "airing" || targetState == "decorations" || targetState == "downloads" || targetState.startsWith("public_profile:")
                            val isInitialPlayer = initialState.startsWith("player:") || initialState.startsWith("manga_detail:") || initialState.startsWith("manga_reader:") || initialState.startsWith("novel_detail:") || initialState.startsWith("novel_reader:") || initialState == "watchlist" || initialState == "browse" || initialState == "airing" || initialState == "decorations" || initialState == "downloads" || initialState.startsWith("public_profile:")
                            
                            // Forward push: the new screen springs in from 28% of the width on the
                            // right while the old one recedes 15% to the left.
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
                                // Way back from a pushed route mirrors the push: new content comes
                                // from 15% left and the old page leaves 28% right, all on tweens.
                                slideInHorizontally(
                                    animationSpec = tween(220),
                                    initialOffsetX = { -(it * 0.15f).toInt() }
                                ) + fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(220),
                                    targetOffsetX = { (it * 0.28f).toInt() }
                                ) + fadeOut(tween(180)) + scaleOut(tween(220), targetScale = 0.95f)
                            } else {
                                // Changes into or out of splash use a slower 350 ms crossfade in
                                // both directions.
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
                appRouteContent(model, screen, routeIndex, backStack, this, currentScreen)
            }

            // ── Detail overlays ────
            // Anime detail overlay
        val activeAnimeId = model.activeDetailAnimeId
        // Hiding is instant while showing fades in over 200 ms. These overlays follow
        // AnimatedContent in the Box, so they paint over the route content. Later overlays paint
        // over earlier ones, which puts the player and readers above all three detail overlays.
        AnimatedVisibility(
            visible = activeAnimeId != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),      // instant
        ) {
            appAnimeDetail(
                animeId = activeAnimeId,
                model = model,
                coordinator = sharedPosterCoordinator,
                backStack = backStack,
            )
        }

        // Manga detail overlay
        val activeMangaId = model.activeDetailMangaId
        AnimatedVisibility(
            visible = activeMangaId != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),
        ) {
            appMangaDetail(
                mangaId = activeMangaId,
                model = model,
                coordinator = sharedPosterCoordinator,
                backStack = backStack,
            )
        }

        // Novel detail overlay
        val activeNovelSlug = model.activeDetailNovelSlug
        AnimatedVisibility(
            visible = activeNovelSlug != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(0)),
        ) {
            appNovelDetail(
                slug = activeNovelSlug,
                model = model,
                coordinator = sharedPosterCoordinator,
                backStack = backStack,
            )
        }

        // ── Player overlay (always on top of the detail overlay) ──────────────────
        val isPlayer = screen.startsWith("player:")
        AnimatedVisibility(
            visible  = isPlayer,
            enter    = fadeIn(tween(200)),
            exit     = fadeOut(tween(200))
        ) {
            // During the 200 ms fade-out isPlayer is already false while the content is still
            // composed, so appPlayer sees the hidden state.
            appPlayer(isPlayer, model, playerIndex, playerCount, playerSource, backStack)
        }

        // ── Manga Reader overlays (always on top) ──────────────────────────
        val isMangaReader = screen.startsWith("manga_reader:")
        AnimatedVisibility(
            visible  = isMangaReader,
            enter    = fadeIn(tween(200)),
            exit     = fadeOut(tween(200))
        ) {
            appMangaReader(isMangaReader, model, mangaReaderId, mangaReaderChapter, backStack)
        }

        // ── Novel Reader overlay ───────────────────────────────
        val isNovelReader = screen.startsWith("novel_reader:")
        AnimatedVisibility(
            visible = isNovelReader,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200))
        ) {
            appNovelReader(isNovelReader, model, novelReaderSlug, novelReaderChapter, backStack)
        }

    } // end inner content Box

    // ── Top bar overlay ─────────────────────────────────────────────────────────
    // Hidden on the profile and browse routes
    if (showNav && screen != "profile" && screen != "browse") {
        // The top bar, drawer, dock and dialogs sit outside the inner Box, so they paint above
        // every route and overlay.
        OttTopBar(
            modifier = Modifier.align(Alignment.TopCenter),
            onMenuClick = { appSetDrawerOpen(drawerOpen, true) },
            onSearchClick = {
                appSwitchTab(screen, model, backStack, "browse")
            },
            onNotificationsClick = {
                appPush(backStack, "watchlist")
            }
        )
    }

    // ── Navigation drawer modal overlay ───────────────────────────────────────────
    OttNavDrawer(
        isOpen = appDrawerOpen(drawerOpen),
        onClose = { appSetDrawerOpen(drawerOpen, false) },
        onNavigate = { route ->
            val tabs = listOf("home", "browse", "manga", "novel", "profile")
            if (tabs.contains(route)) {
                // Tab routes switch tabs. Any other drawer route is pushed onto the back stack.
                appSwitchTab(screen, model, backStack, route)
            } else {
                appPush(backStack, route)
            }
        }
    )

    // ── Bottom dock overlay ─────────────────────────────────────────────────────
    if (showNav) {
        // Declared after the drawer, so the dock paints above it where they overlap.
        OttBottomDock(
            active = screen,
            onTabClick = { appSwitchTab(screen, model, backStack, it) },
            profileAvatar = model.userProfile.avatarUrl,
            profileDecorationId = model.userProfile.avatarDecorationId,
            profileFrameId = model.userProfile.avatarFrameId,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }

    // ── Mandatory Username Dialog ──────────────────────────────────────────────────
    if (model.authState is AuthState.LoggedIn && (model.isUsernameSetupRequired || model.userProfile.username.isBlank()) && !model.authLoading && screen != "login") {
        // A blank username, empty or only whitespace, counts as missing even when setup is not
        // flagged. The dialog waits while auth is loading and never shows on the login screen.
        CompulsoryUsernameDialog(model, {})
    }

    // ── Update available dialog ────────────────────────
    appPendingRelease(pendingRelease)?.let { release ->
        ZenkaiUpdateDialog(release) { appSetPendingRelease(pendingRelease, null) }
    }
}
}
