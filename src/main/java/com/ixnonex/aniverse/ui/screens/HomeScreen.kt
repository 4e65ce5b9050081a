/*
 * Renders the home tab from MainViewModel state in one of three branches: a skeleton list while
 * the first load runs, a full-screen error with a retry when nothing has loaded, or the feed. The
 * feed is one LazyColumn on the model's homeLazyListState. It holds an optional warning banner, a
 * hero carousel built from trending and popular, a continue row over three histories, keyed genre
 * rows and an explore grid three titles wide. A derived flag on that list state drives paging:
 * getting near the end calls loadMoreHomeExplore. The model's loading flag then adds a spinner
 * item and blocks repeat calls until the load ends.
 */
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

/**
 * Every user action leaves through the callbacks or model calls. The manga and novel reader
 * callbacks default to no-ops, so a caller that omits them gets continue-row taps for those kinds
 * that do nothing.
 */
@Composable
fun HomeScreen(
    model: MainViewModel,
    onAnimeClick:    (Int)           -> Unit,
    onPlayerOpen:    (Int, Int)      -> Unit,
    onMangaReaderOpen: (String, String) -> Unit = { _, _ -> },
    onNovelOpen:     (String)        -> Unit = { _ -> },
    onNovelReaderOpen: (String, String) -> Unit = { _, _ -> },
) {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(ottBg)) {

        // The first matching branch wins. Loading with no trending data shows the skeleton even if
        // homeError is set. The error screen needs both trending and popular to be empty. Every
        // other state falls to the feed, even one where all lists are empty; the feed then holds
        // only the hero item, which draws nothing.
        when {
            // The skeleton depends on trending being empty, so a reload that starts while trending
            // is already filled keeps the feed on screen instead of blanking it.
            model.homeLoading && model.trending.isEmpty() -> {
                // ── Loading skeleton ─────────────────────────────────────────
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 90.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp)
                ) {
                    // Item order mirrors the feed: hero, continue row, a poster row, the top-10
                    // row, then another poster row.
                    item(content = `ComposableSingletons$HomeScreenKt`.heroBannerSkeleton)

                    // Only the anime history is checked here, while the feed's continue row also
                    // appears for manga or novel history alone.
                    if (model.history.isNotEmpty()) {
                        item(content = `ComposableSingletons$HomeScreenKt`.continueWatchingSkeleton)
                    }

                    item(content = `ComposableSingletons$HomeScreenKt`.posterRowSkeletonWideTitle)

                    item(content = `ComposableSingletons$HomeScreenKt`.top10RowSkeleton)

                    item(content = `ComposableSingletons$HomeScreenKt`.posterRowSkeletonNarrowTitle)
                }
            }

            // An error with trending data still present skips this branch; the feed shows it as a
            // banner instead.
            model.homeError != null && model.trending.isEmpty() && model.popular.isEmpty() -> {
                // ── Error state ───────────────────────────────────────────────
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Connection Issue", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // homeError is a property of another class and isn't smart-cast after the
                        // null check above, so the fallback keeps the text non-null.
                        Text(model.homeError ?: "Unable to fetch trending anime.", color = ottTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        // Retry only calls loadHome. The screen leaves this branch when the
                        // model's state changes, for example when homeLoading turns true while
                        // trending is still empty.
                        Button(
                            onClick = { model.loadHome() },
                            shape = ottPillShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor   = Color.Black
                            ),
                            content = `ComposableSingletons$HomeScreenKt`.retryButtonContent
                        )
                    }
                }
            }

            else -> {
                // ── Home feed ────────────────────────────────────────────────
                val listState = model.homeLazyListState

                // The grid falls back to popular while homeExplore is empty, so it has content
                // before the first explore page arrives.
                val exploreList  = model.homeExplore.ifEmpty { model.popular }
                // Chunking re-runs only when the list key changes. Example: 7 titles give rows of
                // 3, 3 and 1.
                val exploreChunks = remember(exploreList) { exploreList.chunked(3) }

                // Trigger infinite pagination loader
                val shouldLoadMore = remember {
                    // derivedStateOf reads the list layout, so the flag changes only when its
                    // boolean result changes, not on every scroll frame.
                    derivedStateOf {
                        val layoutInfo      = listState.layoutInfo
                        val totalItemsCount = layoutInfo.totalItemsCount
                        // With nothing visible the index falls back to 0.
                        val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        // The count check stops an empty list from passing, since 0 >= -3 would be
                        // true. Example: with 20 items, a last visible index of 17 passes (17 >=
                        // 17), while 16 does not.
                        totalItemsCount > 0 && lastVisibleItem >= totalItemsCount - 3
                    }
                }
                // Keyed on the boolean and the loading flag, so the effect restarts when either
                // changes. While the user stays near the bottom, it fires again once a load ends.
                // A new page grows totalItemsCount, which can turn the flag false, and further
                // scrolling turns it true again.
                LaunchedEffect(shouldLoadMore.value, model.homeExploreLoading) {
                    // homeExploreHasMore stops paging once the model reports no more pages, even
                    // with the flag still true.
                    if (shouldLoadMore.value && !model.homeExploreLoading && model.homeExploreHasMore) {
                        model.loadMoreHomeExplore()
                    }
                }

                // The same list state feeds the paging flag, the hero parallax and the hero's
                // scroll-in-progress flag.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Network warning status
                    if (model.homeError != null && model.trending.isNotEmpty()) {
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
                                    text = "⚠  ${model.homeError}",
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
                        // Trending comes first, and distinctBy keeps the first copy of each id.
                        // Example: 10 trending and 10 popular titles sharing 3 ids give 17 unique
                        // titles, cut to 15.
                        val heroList = remember(model.trending, model.popular) { (model.trending + model.popular).distinctBy { it.id }.take(15) }
                        if (heroList.isNotEmpty()) {
                            Box(modifier = Modifier
                                .heroScrollParallax(listState)
                                .staggeredEntrance(0)) {
                                // Play passes a fixed second argument of 1 to onPlayerOpen. Only
                                // the model's watchlist and artwork calls are wired in.
                                OttHeroBanner(
                                    featuredList = heroList,
                                    tmdbArtworks = model.tmdbArtworks,
                                    onLoadArtwork = { model.loadTmdbArtwork(it) },
                                    isInWatchlist = { model.isInWatchlist(it) },
                                    onToggleWatchlist = { model.toggleWatchlist(it) },
                                    onAnimeClick  = onAnimeClick,
                                    onPlayClick   = { id -> onPlayerOpen(id, 1) },
                                    isVerticalScrollInProgress = listState.isScrollInProgress
                                )
                            }
                        }
                    }

                    // ── Unified Continue Watching / Reading (Staggered Slide 1) ─
                    if (model.history.isNotEmpty() || model.mangaHistory.isNotEmpty() || model.novelHistoryList.isNotEmpty()) {
                        // Fixed string keys let the list keep each section's item identity and
                        // scroll position when sections before it appear or vanish. They can't
                        // clash with the explore rows' Int keys.
                        item(key = "home_continue_watching") {
                            Box(modifier = Modifier.staggeredEntrance(1)) {
                                OttUnifiedContinueWatchingRow(
                                    history = model.history,
                                    mangaHistory = model.mangaHistory,
                                    novelHistoryList = model.novelHistoryList,
                                    onClickAnime = onPlayerOpen,
                                    onClickManga = onMangaReaderOpen,
                                    onClickNovel = onNovelReaderOpen,
                                    onRemoveAnime = { model.removeHistory(it) },
                                    onRemoveManga = { model.removeMangaHistory(it) },
                                    onRemoveNovel = { model.removeNovelHistory(it) }
                                )
                            }
                        }
                    }

                    // ── Top 10 trending feed (Staggered Slide 2) ───────────────
                    if (model.trending.isNotEmpty()) {
                        item(key = "home_top_10") {
                            // The number given to staggeredEntrance follows each section's place
                            // in the feed, from 0 for the hero to 10 for romance.
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(2)) {
                                OttSectionHeader("Top 10 Today", subtitle = "Most streamed titles right now")
                                OttTop10Row(model.trending, onAnimeClick)
                            }
                        }
                    }

                    // ── Popular Series feed (Staggered Slide 3) ────────────────
                    if (model.popular.isNotEmpty()) {
                        item(key = "home_popular_series") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(3)) {
                                OttSectionHeader("Popular Series", subtitle = "Fan favorites and trending hits")
                                // Every genre section follows this pattern: it is shown only when
                                // its list is non-empty and uses a stable key, a header and a
                                // shared horizontal row.
                                OttHorizontalMediaRow(model.popular, onAnimeClick)
                            }
                        }
                    }

                    // ── Critically Acclaimed feed (Staggered Slide 4) ──────────
                    if (model.topRated.isNotEmpty()) {
                        item(key = "home_top_rated") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(4)) {
                                OttSectionHeader("Critically Acclaimed", subtitle = "Highest rated by global community")
                                OttHorizontalMediaRow(model.topRated, onAnimeClick)
                            }
                        }
                    }

                    // ── Action & High Adrenaline feed (Staggered Slide 5) ──────
                    if (model.actionAnime.isNotEmpty()) {
                        item(key = "home_action_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(5)) {
                                OttSectionHeader("Action & High Adrenaline", subtitle = "Epic fights and supernatural showdowns")
                                OttHorizontalMediaRow(model.actionAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Fantasy & Magic feed (Staggered Slide 6) ───────────────
                    if (model.fantasyAnime.isNotEmpty()) {
                        item(key = "home_fantasy_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(6)) {
                                OttSectionHeader("Fantasy & Magic", subtitle = "Immersive worlds and magical adventures")
                                OttHorizontalMediaRow(model.fantasyAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── New Releases feed (Staggered Slide 7) ──────────────────
                    if (model.newReleases.isNotEmpty()) {
                        item(key = "home_new_releases") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(7)) {
                                OttSectionHeader("New Releases", subtitle = "Freshly airing broadcast episodes")
                                OttHorizontalMediaRow(model.newReleases, onAnimeClick)
                            }
                        }
                    }

                    // ── Upcoming Shows feed (Staggered Slide 8) ────────────────
                    if (model.upcomingAnime.isNotEmpty()) {
                        item(key = "home_upcoming_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(8)) {
                                OttSectionHeader("Upcoming Shows", subtitle = "Most anticipated upcoming titles")
                                OttHorizontalMediaRow(model.upcomingAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Sci-Fi & Cyberpunk feed (Staggered Slide 9) ────────────
                    if (model.scifiAnime.isNotEmpty()) {
                        item(key = "home_scifi_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(9)) {
                                OttSectionHeader("Sci-Fi & Cyberpunk", subtitle = "Futuristic realms and tech thrillers")
                                OttHorizontalMediaRow(model.scifiAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Romance & Slice of Life feed (Staggered Slide 10) ──────
                    if (model.romanceAnime.isNotEmpty()) {
                        item(key = "home_romance_anime") {
                            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.staggeredEntrance(10)) {
                                OttSectionHeader("Romance & Slice of Life", subtitle = "Heartwarming stories and emotional journeys")
                                OttHorizontalMediaRow(model.romanceAnime, onAnimeClick)
                            }
                        }
                    }

                    // ── Explore Grid (home explore, or popular when empty) ─────
                    if (exploreList.isNotEmpty()) {
                        // Each grid row is keyed by its first title's id. chunked never yields an
                        // empty chunk, so the hashCode fallback is not reached. The row UI itself
                        // comes from exploreChunkContent.
                        item(key = "home_explore_header", content = `ComposableSingletons$HomeScreenKt`.exploreHeader)

                        // One item per row of three titles
                        items(
                            count = exploreChunks.size,
                            key = { index -> exploreChunks[index].firstOrNull()?.id ?: exploreChunks[index].hashCode() }
                        ) { index ->
                            exploreChunkContent(exploreChunks, index, onAnimeClick)
                        }

                        // The spinner item exists only while a page is loading, so it sits after
                        // the last grid row and drops out when the load ends.
                        if (model.homeExploreLoading) {
                            item(key = "home_explore_spinner", content = `ComposableSingletons$HomeScreenKt`.exploreLoadingSpinner)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Used by every genre section. Items are keyed by anime id so each poster keeps its item state
 * when the list reorders. Each poster is drawn by mediaRowItem at its index.
 */
@Composable
private fun OttHorizontalMediaRow(list: List<Anime>, onAnimeClick: (Int) -> Unit) {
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
