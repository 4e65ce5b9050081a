/*
 * Shows a featured-anime hero banner: a blurred, slowly drifting backdrop of the active title
 * behind a centered poster carousel, with a details panel, action buttons and page dots below it.
 * One pager state drives everything. Its virtual page number is reduced modulo the list size to
 * get the active index, and that index picks the backdrop, the details, the highlighted dot and
 * which artwork to prefetch. Auto-scroll, poster taps and dot taps all animate that same pager
 * state. Artwork loading, watchlist changes and navigation go through caller callbacks, and the
 * forward poster transition goes through the coordinator from a composition local.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import coil3.compose.AsyncImage

import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.tmdb.TmdbArtwork
import com.ixnonex.aniverse.ui.animation.LocalSharedPosterCoordinator
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSecondary
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * tmdbArtworks is keyed by anime id, and whether a key is present decides between the shimmer
 * placeholder and the logo or title. onLoadArtwork is how entries are requested: the effect below
 * asks for the active title and its two neighbours. isVerticalScrollInProgress pauses auto-advance
 * and restarts its timer.
 */
@Composable
fun OttHeroBanner(
    featuredList: List<Anime>,
    tmdbArtworks: Map<Int, TmdbArtwork>,
    onLoadArtwork: (Anime) -> Unit,
    isInWatchlist: (Int) -> Boolean,
    onToggleWatchlist: (Anime) -> Boolean,
    onAnimeClick: (Int) -> Unit,
    onPlayClick: (Int) -> Unit,
    isVerticalScrollInProgress: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Nothing is drawn for an empty list, so every modulo by featuredList.size below has a
    // non-zero divisor.
    if (featuredList.isEmpty()) return
    // A large fixed page count lets the carousel be swiped in either direction for a long time, as
    // if it wrapped around. Each page maps to an item through pageIndex % featuredList.size.
    val pageCount = if (featuredList.isEmpty()) 0 else 10000
    // Starts near the middle on a page that is a multiple of the list size, so the first item is
    // shown first. With 3 items: 5000 % 3 = 2, so the start page is 4998, and 4998 % 3 = 0.
    val initialPage = if (featuredList.isEmpty()) 0 else (5000 - (5000 % featuredList.size))
    // The lambda returns the fixed count captured above, so the pager's page count does not follow
    // later changes to the list.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { pageCount })
    val coroutineScope = rememberCoroutineScope()
    // Raw pixels per dp. The carousel's graphicsLayer offsets and camera distance are in pixels,
    // so they are multiplied by this to look the same on every screen.
    val density = LocalDensity.current.density
    val bannerHeight = 560.dp

    // Maps the virtual page to a real item. With 3 items, page 4999 gives 1 and page 5001 gives 0,
    // which wraps back to the start.
    val currentIndex = if (featuredList.isEmpty()) 0 else pagerState.currentPage % featuredList.size
    val activeBanner = featuredList[currentIndex]

    // Keyed only on the index, so artwork is requested once each time the active item changes, not
    // on every recomposition or swipe frame.
    LaunchedEffect(currentIndex) {
        onLoadArtwork(activeBanner)
        // Wraps forward past the last item to 0.
        val nextIndex = (currentIndex + 1) % featuredList.size
        // Wraps backward from index 0 to the last index. With a single item, next and previous are
        // both 0, so the same item is passed to onLoadArtwork three times.
        val prevIndex = if (currentIndex - 1 >= 0) currentIndex - 1 else featuredList.lastIndex
        // Prefetching both neighbours means a one-page swipe in either direction usually finds its
        // backdrop and logo already requested.
        onLoadArtwork(featuredList[nextIndex])
        onLoadArtwork(featuredList[prevIndex])
    }

    // Auto-scroll every 5 seconds while nothing else is scrolling
    LaunchedEffect(pagerState, isVerticalScrollInProgress) {
        // A change to the scrolling flag restarts this effect, which resets the 5 second wait.
        // animateScrollToPage suspends until its 850 ms animation ends, so one automatic advance
        // happens about every 5.85 seconds.
        while (true) {
            delay(5000)
            // The check runs only after the wait. A skipped tick, for example while the user
            // drags, simply waits another full period.
            if (!isVerticalScrollInProgress && !pagerState.isScrollInProgress && featuredList.isNotEmpty()) {
                // Advances by one virtual page rather than one list index. The modulo mapping
                // turns the step from the last item into a step to the first.
                pagerState.animateScrollToPage(
                    pagerState.currentPage + 1,
                    animationSpec = tween(850, easing = FastOutSlowInEasing)
                )
            }
        }
    }

    // May be null while the artwork for this id has not arrived, and then the Anime's own images
    // are used.
    val tmdbArt = tmdbArtworks[activeBanner.id]
    // The backdrop prefers the wide TMDB backdrop, then the banner, then the cover. The poster
    // card below uses a different order, with the cover first.
    val backdropUrl = tmdbArt?.backdropUrl ?: activeBanner.banner ?: activeBanner.cover

    // Soft background motion
    val infiniteTransition = rememberInfiniteTransition(label = "hero_bg_infinite")
    // Reverses between 1.05 and 1.13 over 14 s each way, a slow zoom that runs independently of
    // paging.
    val ambientScale by infiniteTransition.animateFloat(
        initialValue = 1.05f,
        targetValue = 1.13f,
        animationSpec = infiniteRepeatable(tween(14000, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "hero_ambient_scale"
    )
    // Drifts between -12 and 12 pixels over 16 s each way. The period differs from the scale's, so
    // the two motions drift out of step over time.
    val ambientTransX by infiniteTransition.animateFloat(
        initialValue = -12f,
        targetValue = 12f,
        animationSpec = infiniteRepeatable(tween(16000, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "hero_ambient_trans_x"
    )

    // Swipe-reactive scales
    val currentOffset = pagerState.currentPageOffsetFraction
    // The pager offset fraction lies between -0.5 and 0.5, so this adds at most 0.02 to the scale,
    // midway through a swipe. A low-stiffness spring smooths the jumps when a page settles.
    val swipeScale by animateFloatAsState(
        targetValue = abs(currentOffset) * 0.04f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
        label = "hero_swipe_scale"
    )
    // Moves the backdrop against the swipe. An offset of 0.5 gives -9 pixels.
    val swipeTransX by animateFloatAsState(
        targetValue = -currentOffset * 18f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow),
        label = "hero_swipe_trans_x"
    )

    // The ambient and swipe motions are summed into one scale and one shift, which the single
    // graphicsLayer on the backdrop applies.
    val scale = ambientScale + swipeScale
    val transX = ambientTransX + swipeTransX

    // clipToBounds keeps the oversized, shifted and blurred backdrop from drawing outside the 560
    // dp banner.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(bannerHeight)
            .clipToBounds()
            .background(ottBg)
    ) {
        AsyncImage(
            model = backdropUrl,
            contentDescription = activeBanner.displayTitle,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The extra 1.12 factor gives a total scale of about 1.18 to 1.29, so the
                    // image still covers the clipped box when shifted by up to 21 pixels and
                    // blurred at the edges.
                    scaleX = scale * 1.12f
                    scaleY = scale * 1.12f
                    translationX = transX
                }
                .blur(24.dp),
            contentScale = ContentScale.Crop
        )
        // A vertical scrim drawn over the blurred backdrop. It ends fully opaque at the bottom so
        // the banner blends into the page below.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xCC0A0C13),
                            Color(0x500A0C13),
                            Color(0x750A0C13),
                            Color(0xD0060608),
                            Color(0xFF060608)
                        )
                    )
                )
        )

        // The top padding leaves room above the carousel. Children are centered horizontally, so
        // the details and dots line up under the focused poster.
        Column(modifier = Modifier.fillMaxSize().padding(top = 78.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Centered swipe-reactive poster carousel
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(285.dp), contentAlignment = Alignment.Center) {
                val posterCardWidth = 146.dp
                val posterCardHeight = 232.dp
                // Equal side padding puts one fixed-width page in the middle. With maxWidth 360
                // dp: (360 - 146) / 2 = 107 dp on each side. It is clamped to 0 if the space is
                // narrower than a card.
                val centerPadding = ((maxWidth - posterCardWidth) / 2).coerceAtLeast(0.dp)

                // pageSpacing is 0 and neighbouring cards are pulled inward by translation, so
                // cards overlap. zIndex decides which one is drawn on top. Two pages beyond each
                // edge stay composed, so cards sliding in already carry their transforms and
                // images.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = centerPadding),
                    pageSize = PageSize.Fixed(posterCardWidth),
                    beyondViewportPageCount = 2,
                    pageSpacing = 0.dp
                ) { pageIndex ->
                    val animeItem = featuredList[pageIndex % featuredList.size]
                    val itemArt = tmdbArtworks[animeItem.id]
                    // The poster prefers the cover image. It falls back to the TMDB backdrop and
                    // then the banner when there is no cover.
                    val coverUrl = animeItem.cover ?: itemArt?.backdropUrl ?: animeItem.banner
                    // Signed distance of this page from the current scroll position. It is 0 when
                    // centered. The page to the right gives -1 plus the fraction, and the page to
                    // the left gives +1 plus the fraction.
                    val pageVal = pagerState.currentPage - pageIndex + pagerState.currentPageOffsetFraction
                    val absPageOffset = abs(pageVal)

                    // Reactive scroll-based transformations
                    val scaleX = (1f - (absPageOffset * 0.16f)).coerceIn(0.68f, 1f)
                    // At distance 1 the scale is 0.84. At distance 2 it would be 0.68, which is
                    // also the clamp floor.
                    val scaleY = (1f - (absPageOffset * 0.16f)).coerceIn(0.68f, 1f)
                    // Opacity falls at the same rate as the scale but stops at 0.65. At distance
                    // 2, 0.68 is still above that floor.
                    val alpha = (1f - (absPageOffset * 0.16f)).coerceIn(0.65f, 1f)

                    // The centered card gets 10 and each page of distance takes 1 away, so nearer
                    // cards draw over farther ones where they overlap.
                    val zIndex = (10f - absPageOffset).coerceAtLeast(0f)

                    // Offsets grow with the distance from the centered page, scaled by screen density
                    val translationXOffset = pageVal * 50f * density
                    // Grows with the square of the distance, so side cards sink along a curve. At
                    // distance 1 that is 6.5 dp worth of pixels, at distance 2 it is 26, and it is
                    // capped at 32.
                    val translationYOffset = (pageVal * pageVal * 6.5f * density).coerceAtMost(32f * density)

                    // True 3D rotations based on swipe offsets
                    val rotationYOffset = (pageVal * -18f).coerceIn(-28f, 28f)
                    // At distance 1 the card turns 18 degrees around Y and tilts 3.2 degrees. The
                    // clamps at 28 and 7 degrees apply only from about distance 1.6 and 2.2.
                    val rotationZOffset = (pageVal * -3.2f).coerceIn(-7f, 7f)

                    // 0.28 at distance 1. At distance 2 it would be 0.56, but it is clamped to
                    // 0.52.
                    val dimAlpha = (absPageOffset * 0.28f).coerceIn(0f, 0.52f)
                    // A page counts as focused while it is within 0.4 of a page of center. Focus
                    // decides tap behaviour, border style, score badge and bounds capture.
                    val isCenterFocused = absPageOffset < 0.4f

                    // Bounds captured for the shared poster transition
                    val boundsState = remember { mutableStateOf<Rect?>(null) }
                    // May be null. In that case taps on the focused card navigate directly without
                    // a shared poster transition.
                    val coordinator = LocalSharedPosterCoordinator.current
                    // True only for the focused card whose anime id is the one the coordinator
                    // reports as transitioning.
                    val isTransitioningThis = if (isCenterFocused && coordinator != null) {
                        coordinator.activeAnimeId == animeItem.id && coordinator.isTransitioning
                    } else false

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(zIndex),
                        contentAlignment = Alignment.Center
                    ) {
                        // Remembered per page so that the no-indication clickable keeps a stable
                        // interaction source across recompositions.
                        val interactionSource = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .width(posterCardWidth)
                                .height(posterCardHeight)
                                .onGloballyPositioned { coordinates ->
                                    if (isCenterFocused) {
                                        // Window bounds are recorded only while the card is
                                        // focused, so the transition starts from the centered
                                        // card's on-screen rectangle. The modifier sits before
                                        // graphicsLayer, so the rectangle is the card's layout box
                                        // before the scale, translation and rotations are applied.
                                        boundsState.value = coordinates.boundsInWindow()
                                    }
                                }
                                .graphicsLayer {
                                    this.scaleX = scaleX
                                    this.scaleY = scaleY
                                    this.alpha = alpha
                                    this.translationX = translationXOffset
                                    this.translationY = translationYOffset
                                    this.rotationY = rotationYOffset
                                    this.rotationZ = rotationZOffset
                                    // Camera distance is in pixels. Scaling it with density keeps
                                    // the perspective of the Y rotation similar across screen
                                    // densities.
                                    this.cameraDistance = 12f * density
                                }
                                .clip(RoundedCornerShape(18.dp))
                                .border(
                                    width = if (isCenterFocused) 1.5.dp else 1.dp,
                                    brush = if (isCenterFocused) {
                                        // The focused card gets a brighter, thicker border that
                                        // fades toward the bottom.
                                        Brush.verticalGradient(
                                            listOf(
                                                Color(0x90FFFFFF),
                                                Color(0x60FFFFFF),
                                                Color(0x15FFFFFF)
                                            )
                                        )
                                    } else {
                                        Brush.verticalGradient(
                                            listOf(
                                                Color(0x25FFFFFF),
                                                Color(0x0EFFFFFF)
                                            )
                                        )
                                    },
                                    shape = RoundedCornerShape(18.dp)
                                )
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null
                                ) {
                                    // Tapping the focused card opens the anime. Tapping any other
                                    // card only scrolls it into the center.
                                    if (isCenterFocused) {
                                        // The transition starts only when a coordinator exists and
                                        // a bounds rectangle with positive width has been
                                        // captured. Otherwise it falls back to plain navigation.
                                        if (coordinator != null && boundsState.value != null && boundsState.value!!.width > 0f) {
                                            // Navigation is handed to the coordinator as
                                            // onNavigate, so onAnimeClick runs when the
                                            // coordinator invokes it rather than right away.
                                            coordinator.startForwardTransition(
                                                animeId = animeItem.id,
                                                posterUrl = coverUrl,
                                                bounds = boundsState.value ?: Rect.Zero,
                                                onNavigate = {
                                                    onAnimeClick(animeItem.id)
                                                }
                                            )
                                        } else {
                                            onAnimeClick(animeItem.id)
                                        }
                                    } else {
                                        coroutineScope.launch {
                                            // Scrolls to this exact virtual page, so the pager
                                            // moves the shortest way to the tapped neighbour.
                                            pagerState.animateScrollToPage(
                                                pageIndex,
                                                animationSpec = tween(550, easing = FastOutSlowInEasing)
                                            )
                                        }
                                    }
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Poster
                            AsyncImage(
                                model = coverUrl,
                                contentDescription = animeItem.title,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        // Hides only the card's own image while the coordinator
                                        // reports a transition for this anime. The card's border
                                        // and overlays stay drawn.
                                        this.alpha = if (isTransitioningThis) 0f else 1f
                                    },
                                contentScale = ContentScale.Crop
                            )

                            // Dim overlay for off-center pages
                            if (dimAlpha > 0.02f) {
                                // Skipped below 0.02, which covers the focused card and cards
                                // within about 0.07 of a page of center.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = dimAlpha))
                                )
                            }

                            // Bottom gradient
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(90.dp)
                                    .align(Alignment.BottomCenter)
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(Color.Transparent, Color(0xB3000000))
                                        )
                                    )
                            )

                            // Score on focused poster
                            if (isCenterFocused) {
                                // The badge appears only on the focused card and only when a score
                                // exists.
                                animeItem.score?.let { score ->
                                    Row(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(8.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(Color(0xCC000000))
                                            .border(0.5.dp, Color(0x40FFFFFF), RoundedCornerShape(8.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Star,
                                            contentDescription = null,
                                            modifier = Modifier.size(11.dp),
                                            tint = ottAccentGold
                                        )
                                        Spacer(modifier = Modifier.width(3.dp))
                                        // Divides by 10 and shows one decimal, so a score of 87
                                        // reads "8.7". Locale.US keeps the decimal separator a dot
                                        // in every locale.
                                        Text(
                                            text = String.format(Locale.US, "%.1f", score / 10f),
                                            color = Color.White,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Starts the details section, which is animated separately from the carousel.
            Spacer(modifier = Modifier.height(14.dp))

            // Animated Details Row
            AnimatedContent(
                targetState = activeBanner,
                transitionSpec = {
                    (fadeIn(animationSpec = tween(220, delayMillis = 40)) + slideInVertically(
                        initialOffsetY = { (it * 0.04f).toInt() },
                        animationSpec = tween(260, delayMillis = 40)
                    )) togetherWith fadeOut(animationSpec = tween(160))
                },
                label = "HeroDetailsFade"
            ) { targetAnime ->
                val tmdbArt = tmdbArtworks[targetAnime.id]
                // Read while the details are composed, so the icon follows whatever state
                // isInWatchlist reports at that moment.
                val inWatchlist = isInWatchlist(targetAnime.id)

                // AnimatedContent swaps this column when activeBanner changes. The new content
                // fades in after a 40 ms delay and rises from 4% of its height (8 px for a 200 px
                // tall panel), while the old one fades out over 160 ms.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Logo, or the title as text when there is none
                    Box(
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // An id with no map entry shows a shimmer placeholder. Once an entry
                        // exists, the logo or the text title is shown depending on whether logoUrl
                        // is blank.
                        val hasArtworkEntry = tmdbArtworks.containsKey(targetAnime.id)

                        if (!hasArtworkEntry) {
                            ShimmerBox(
                                modifier = Modifier
                                    .width(180.dp)
                                    .height(32.dp),
                                shape = RoundedCornerShape(8.dp)
                            )
                        } else {
                            // A present but blank logo URL falls through to the text title, the
                            // same as a null one.
                            if (!tmdbArt?.logoUrl.isNullOrBlank()) {
                                // Fit inside a 52 dp tall, 70% width area, so both wide and tall
                                // logos stay whole.
                                AsyncImage(
                                    model = tmdbArt?.logoUrl,
                                    contentDescription = targetAnime.displayTitle,
                                    modifier = Modifier
                                        .heightIn(max = 52.dp)
                                        .fillMaxWidth(0.7f),
                                    alignment = Alignment.Center,
                                    contentScale = ContentScale.Fit
                                )
                            } else {
                                Text(
                                    text = targetAnime.displayTitle,
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Badges
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The score badge here uses the same divide-by-ten, one-decimal format as
                        // the poster badge.
                        targetAnime.score?.let { score ->
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0x1AFFFFFF))
                                    .border(0.5.dp, Color(0x30FFFFFF), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(11.dp),
                                    tint = ottAccentGold
                                )
                                Spacer(modifier = Modifier.width(3.dp))
                                Text(
                                    text = String.format(Locale.US, "%.1f", score / 10f),
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                        // The separator dot follows the year, so it is left out together with a
                        // blank year.
                        if (targetAnime.displayYear.isNotBlank()) {
                            Text(
                                text = targetAnime.displayYear,
                                color = ottTextSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1
                            )
                            Text(text = "•", color = ottTextMuted, fontSize = 10.sp)
                        }
                        // The format label is always shown and acts as the anchor between the
                        // optional year and genre.
                        Text(
                            text = targetAnime.displayFormat,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1
                        )
                        // Only the first genre is shown, with its own leading separator.
                        if (targetAnime.genres.isNotEmpty()) {
                            Text(text = "•", color = ottTextMuted, fontSize = 10.sp)
                            Text(
                                text = targetAnime.genres.first(),
                                color = ottSecondary,
                                fontSize = 11.sp,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }

                    // The play button passes the id to onPlayClick. The watchlist button passes
                    // the whole Anime to onToggleWatchlist and ignores its Boolean result. Its
                    // icon comes from the inWatchlist value read above.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Action buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Play button
                        Button(
                            onClick = { onPlayClick(targetAnime.id) },
                            modifier = Modifier
                                .height(38.dp)
                                .shadow(
                                    elevation = 12.dp,
                                    shape = ottPillShape,
                                    ambientColor = Color(0x60FFFFFF),
                                    spotColor = Color(0x80000000)
                                ),
                            shape = ottPillShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color.Black
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            content = `ComposableSingletons$OttHeroBannerKt`.watchNowButtonContent
                        )

                        // Watchlist toggle
                        Button(
                            onClick = { onToggleWatchlist(targetAnime) },
                            modifier = Modifier.height(38.dp),
                            shape = ottPillShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0x33FFFFFF),
                                contentColor = Color.White
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                        ) {
                            // A check mark when the title is already in the list, a plus
                            // otherwise.
                            Icon(
                                imageVector = if (inWatchlist) Icons.Default.Check else Icons.Default.Add,
                                contentDescription = null,
                                modifier = Modifier.size(17.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "MY LIST",
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Black)
                            )
                        }
                    }
                }
            }

            // Page dots follow the details section, one per real item, not per virtual page.
            Spacer(modifier = Modifier.height(14.dp))

            // Pager dots indicator
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each dot gets its own animation label keyed by index.
                for (i in featuredList.indices) {
                    val isActive = i == currentIndex
                    // The active dot springs out to 22 dp wide, while the others stay at 6 dp, the
                    // same as the dot height.
                    val dotWidth by animateDpAsState(
                        targetValue = if (isActive) 22.dp else 6.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
                        label = "hero_dot_width_$i"
                    )
                    val dotColor by animateColorAsState(
                        targetValue = if (isActive) ottPrimary else Color(0x4DFFFFFF),
                        animationSpec = tween(300),
                        label = "hero_dot_color_$i"
                    )

                    Box(
                        modifier = Modifier
                            .height(6.dp)
                            .width(dotWidth)
                            .clip(RoundedCornerShape(3.dp))
                            .background(dotColor)
                            .clickable {
                                val currentPos = pagerState.currentPage
                                // Targets item i within the current cycle of pages. With 3 items
                                // at page 5000 (index 2), tapping dot 0 gives 4998 + 0 = 4998,
                                // scrolling back two pages rather than wrapping forward.
                                val targetPos = (currentPos - (currentPos % featuredList.size)) + i
                                coroutineScope.launch {
                                    pagerState.animateScrollToPage(
                                        targetPos,
                                        animationSpec = tween(550, easing = FastOutSlowInEasing)
                                    )
                                }
                            }
                    )
                }
            }
        }
    }
}
