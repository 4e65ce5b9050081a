package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.animation.heroScrollParallax
import com.ixnonex.aniverse.ui.animation.staggeredEntrance
import com.ixnonex.aniverse.ui.components.OttHeroBanner
import com.ixnonex.aniverse.ui.components.OttSectionHeader
import com.ixnonex.aniverse.ui.components.OttTop10Row
import com.ixnonex.aniverse.ui.components.OttUnifiedContinueWatchingRow
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

@Composable
fun HomeScreen(
    vm: MainViewModel,
    onAnimeClick:    (Int)           -> Unit,
    onPlayClick:     (Int, Int)      -> Unit,
    onMangaReadClick: (String, String) -> Unit = { _, _ -> },
    onNovelClick:    (String)        -> Unit = { _ -> },
    onNovelReadClick: (String, String) -> Unit = { _, _ -> },
) {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(ottBg)) {

        when {
            // Skeleton only when nothing trending is cached. A reload with existing data keeps the
            // feed visible, and a failure then shows the inline warning banner instead of this
            // state.
            vm.homeLoading && vm.trending.isEmpty() -> {
                // ── Loading skeleton ─────────────────────────────────────────
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 90.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp)
                ) {
                    item {
                        skeletonHeader()
                    }

                    // The skeleton row appears only for anime history, while the feed also shows
                    // the row for manga or novel history.
                    if (vm.history.isNotEmpty()) {
                        item {
                            continueWatchingSkeleton()
                        }
                    }

                    item {
                        skeletonCards()
                    }

                    item {
                        skeletonRows()
                    }

                    item {
                        skeletonFooter()
                    }
                }
            }

            // Full-screen error only when both trending and popular are empty. If only trending is
            // empty, this branch is skipped and the feed renders from popular alone.
            vm.homeError != null && vm.trending.isEmpty() && vm.popular.isEmpty() -> {
                // ── Error state ───────────────────────────────────────────────
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Connection Issue", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // The fallback text covers only a null homeError, and the guard above
                        // already excludes that here.
                        Text(vm.homeError ?: "Unable to fetch trending anime.", color = ottTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { vm.loadHome() },
                            shape = ottPillShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor   = Color.Black
                            )
                        ) { retryButtonLabel() }
                    }
                }
            }

            else -> {
                // ── Home feed ────────────────────────────────────────────────
                val listState = vm.homeLazyListState

                // Explore falls back to popular until the first explore page arrives, so the grid
                // is never missing while popular has data.
                val exploreList  = vm.homeExplore.ifEmpty { vm.popular }
                // Chunks of three form the grid rows. For example, 10 titles become rows of 3, 3,
                // 3 and 1. The last row may be short.
                val exploreChunks = remember(exploreList) { exploreList.chunked(3) }

                // Trigger infinite pagination loader
                val shouldLoadMore = remember {
                    // Recomputed only when the list layout changes, so scrolling inside one item
                    // does not trigger it. With 20 items, the last visible index must reach at
                    // least 17 for this to become true. On an empty layout, totalItemsCount is 0,
                    // so it stays false and never fires on a blank list.
                    derivedStateOf {
                        val layoutInfo      = listState.layoutInfo
                        val totalItemsCount = layoutInfo.totalItemsCount
                        val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        totalItemsCount > 0 && lastVisibleItem >= totalItemsCount - 3
                    }
                }
                // Keyed on the boolean, so the effect restarts only when it flips. While the user
                // stays near the bottom, it does not fire again. A new page grows totalItemsCount,
                // which turns the flag false, and further scrolling turns it true again.
                LaunchedEffect(shouldLoadMore.value) {
                    // The loading and hasMore checks stop concurrent or pointless requests when
                    // the flag flips while a page is still being fetched.
                    if (shouldLoadMore.value && !vm.homeExploreLoading && vm.homeExploreHasMore) {
                        vm.loadMoreHomeExplore()
                    }
                }

                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Network warning status
                    if (vm.homeError != null && vm.trending.isNotEmpty()) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 2.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0x22FFC107))
                                    .border(1.dp, Color(0x44FFC107), RoundedCornerShape(10.dp))
                                    .padding(horizontal = 14.dp, vertical = 8.dp)
                            ) {
                                Text(
                                    text = "⚠  ${vm.homeError}",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color(0xFFFFD54F),
                                    fontSize = 11.5.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    // ── Hero Trending Carousel (Staggered Slide 0) ──────────────
                    item(key = "home_hero_banner") {
                        // Trending first, then popular, with duplicates by id removed so the first
                        // occurrence wins, capped at 15 slides. For example, 10 trending plus 12
                        // popular sharing 4 ids gives 18 unique titles, cut to 15.
                        val heroList = remember(vm.trending, vm.popular) { (vm.trending + vm.popular).distinctBy { it.id }.take(15) }
                        // The item key stays in the list even when there are no titles, so only
                        // its content is empty. This keeps the keyed position stable.
                        if (heroList.isNotEmpty()) {
                            Box(modifier = Modifier
                                .heroScrollParallax(listState)
                                .staggeredEntrance(0)) {
                                OttHeroBanner(
                                    trending     = heroList,
                                    tmdbArtworks = vm.tmdbArtworks,
                                    onRequestTmdb = { vm.loadTmdbArtwork(it) },
                                    isWatchlisted = { vm.isInWatchlist(it) },
                                    onToggleWatch = { vm.toggleWatchlist(it) },
                                    onInfoClick   = onAnimeClick,
                                    onPlayClick   = { id -> onPlayClick(id, 1) },
                                    isFastScrolling = listState.isScrollInProgress
                                )
                            }
                        }
                    }

                    // ── Unified Continue Watching / Reading (Staggered Slide 1) ─
                    if (vm.history.isNotEmpty() || vm.mangaHistory.isNotEmpty() || vm.novelHistoryList.isNotEmpty()) {
                        // Shown when any of the three histories has entries. The row itself
                        // receives all three lists, including the empty ones.
                        item(key = "home_continue_watching") {
                            // The numbers passed to staggeredEntrance follow the section order, so
                            // a new section needs its own index to keep the entrance sequence in
                            // order.
                            Box(modifier = Modifier.staggeredEntrance(1)) {
                                OttUnifiedContinueWatchingRow(
                                    history = vm.history,
                                    mangaHistory = vm.mangaHistory,
                                    novelHistoryList = vm.novelHistoryList,
                                    onClickAnime = onPlayClick,
                                    onClickManga = onMangaReadClick,
                                    onClickNovel = onNovelReadClick,
                                    onRemoveAnime = { vm.removeHistory(it) },
                                    onRemoveManga = { vm.removeMangaHistory(it) },
                                    onRemoveNovel = { vm.removeNovelHistory(it) }
                                )
                            }
                        }
                    }

                    // ── Top 10 trending feed (Staggered Slide 2) ───────────────
                    if (vm.trending.isNotEmpty()) {
                        item(key = "home_top_10") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(2)) {
                                OttSectionHeader("Top 10 Today", subtitle = "Most streamed titles right now")
                                OttTop10Row(vm.trending, onAnimeClick)
                            }
                        }
                    }

                    // ── Popular Series feed (Staggered Slide 3) ────────────────
                    if (vm.popular.isNotEmpty()) {
                        item(key = "home_popular_series") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(3)) {
                                OttSectionHeader("Popular Series", subtitle = "Fan favorites and trending hits")
                                OttHorizontalMediaRow(vm.popular, onAnimeClick)
                            }
                        }
                    }

                    // ── Critically Acclaimed feed (Staggered Slide 4) ──────────
                    if (vm.topRated.isNotEmpty()) {
                        item(key = "home_top_rated") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(4)) {
                                OttSectionHeader("Critically Acclaimed", subtitle = "Highest rated by global community")
                                OttHorizontalMediaRow(vm.topRated, onAnimeClick)
                            }
                        }
                    }

                    // ── Action & High Adrenaline feed (Staggered Slide 5) ──────
                    if (vm.actionAnime.isNotEmpty()) {
                        item(key = "home_action_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(5)) {
                                OttSectionHeader("Action & High Adrenaline", subtitle = "Epic fights and supernatural showdowns")
                                OttHorizontalMediaRow(vm.actionAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Fantasy & Magic feed (Staggered Slide 6) ───────────────
                    if (vm.fantasyAnime.isNotEmpty()) {
                        item(key = "home_fantasy_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(6)) {
                                OttSectionHeader("Fantasy & Magic", subtitle = "Immersive worlds and magical adventures")
                                OttHorizontalMediaRow(vm.fantasyAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── New Releases feed (Staggered Slide 7) ──────────────────
                    if (vm.newReleases.isNotEmpty()) {
                        item(key = "home_new_releases") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(7)) {
                                OttSectionHeader("New Releases", subtitle = "Freshly airing broadcast episodes")
                                OttHorizontalMediaRow(vm.newReleases, onAnimeClick)
                            }
                        }
                    }

                    // ── Upcoming Shows feed (Staggered Slide 8) ────────────────
                    if (vm.upcomingAnime.isNotEmpty()) {
                        item(key = "home_upcoming_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(8)) {
                                OttSectionHeader("Upcoming Shows", subtitle = "Most anticipated upcoming titles")
                                OttHorizontalMediaRow(vm.upcomingAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Sci-Fi & Cyberpunk feed (Staggered Slide 9) ────────────
                    if (vm.scifiAnime.isNotEmpty()) {
                        item(key = "home_scifi_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(9)) {
                                OttSectionHeader("Sci-Fi & Cyberpunk", subtitle = "Futuristic realms and tech thrillers")
                                OttHorizontalMediaRow(vm.scifiAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Romance & Slice of Life feed (Staggered Slide 10) ──────
                    if (vm.romanceAnime.isNotEmpty()) {
                        item(key = "home_romance_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(10)) {
                                OttSectionHeader("Romance & Slice of Life", subtitle = "Heartwarming stories and emotional journeys")
                                OttHorizontalMediaRow(vm.romanceAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Explore Grid (home explore, or popular when empty) ─────
                    if (exploreList.isNotEmpty()) {
                        item(key = "home_explore_header") {
                            exploreHeader()
                        }

                        // One item per row of three titles
                        items(
                            count = exploreChunks.size,
                            key = { index -> exploreChunks[index].firstOrNull()?.id ?: exploreChunks[index].hashCode() }
                        ) { index ->
                            exploreChunkContent(exploreChunks[index], onAnimeClick)
                        }

                        // The spinner shows only while a page is loading. It adds a trailing item,
                        // which also shifts the item count used by the pagination trigger.
                        if (vm.homeExploreLoading) {
                            item(key = "home_explore_spinner") {
                                exploreSpinner()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OttHorizontalMediaRow(list: List<Anime>, onAnimeClick: (Int) -> Unit) {
    // Titles are keyed by id, so ids must be unique within one list. A repeated id in any feed row
    // would throw at layout time.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        items(
            count = list.size,
            key = { index -> list[index].id }
        ) { index ->
            mediaRowItem(list, index, onAnimeClick)
        }
    }
}
