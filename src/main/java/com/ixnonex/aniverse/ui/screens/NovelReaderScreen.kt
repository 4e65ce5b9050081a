/*
 * Renders a full-screen novel chapter reader that loads text through the shared view model
 * whenever the novel or chapter slug changes. It then shows the text either as a vertical list or
 * as a horizontal pager with one paragraph per page, drawn over a procedurally painted paper
 * texture. A tap anywhere on the text toggles a header, with download, playlist, bookmark, chapter
 * and settings actions, and a footer with progress and chapter skipping. Every settings control
 * copies the current settings object with one field changed and hands it back to the view model,
 * which then drives the colors, fonts, spacing, mode and dimming on the next composition. The lazy
 * list state and the pager state are remembered once for the screen. They are shared by the back
 * handler, the progress calculation and the reset effect that returns them to the top on each
 * chapter change.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.PlaylistAddCheck
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.CurrentActivityMode
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.download.DownloadTaskInfo
import com.ixnonex.aniverse.data.download.DownloadType
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.data.novel.NovelFontFamily
import com.ixnonex.aniverse.data.novel.NovelPageStyle
import com.ixnonex.aniverse.data.novel.NovelReaderSettings
import com.ixnonex.aniverse.data.novel.NovelReaderTheme
import com.ixnonex.aniverse.data.novel.NovelTextColor
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch

// Draws the page texture for each paper style (plain, lined, cracked, deckled) onto a full-size canvas.
@Composable
fun NovelPaperBackground(
    pageStyle: NovelPageStyle,
    theme: NovelReaderTheme,
    modifier: Modifier = Modifier
) {
    // Every shape below is positioned from w and h, the current canvas size, so the textures
    // stretch with the page. Only their colors come from the theme. The solid page color is not
    // painted here; the reader screen paints it on its own root Box behind this canvas.
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        when (pageStyle) {
            // The vignette is transparent at the center and darkens to 4% black at a radius of
            // 0.75 of the longer side. On a 1080 by 2400 px canvas the radius is 1800 px. The
            // corners sit about 1316 px from the center, so they reach roughly 73% of the way into
            // the gradient and never get the full tint.
            NovelPageStyle.PLAIN -> {
                // PAGE 1 — ULTRA CLEAN WHITE: just a soft elegant vignette
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.04f)
                        ),
                        center = Offset(w * 0.5f, h * 0.5f),
                        radius = max(w, h) * 0.75f
                    ),
                    size = size
                )
            }

            NovelPageStyle.LINED -> {
                // PAGE 2 — PREMIUM NOTEBOOK PAPER with red margin + punch holes
                val lineSpacing = 34.dp.toPx()
                // The first rule sits 85dp below the top edge, which leaves a blank header band
                // above it. Each later rule is lineSpacing further down.
                var y = 85.dp.toPx()
                
                // Draw horizontal lines in theme color
                val lineCol = theme.lineOrCrackColor.copy(alpha = 0.42f)
                // Rules stop before the last 40dp of the page. On an 800dp-tall canvas y runs 85,
                // 119, and so on up to 731. The next value, 765, is not below 760, so 20 rules are
                // drawn. Each rule spans the width minus 16dp on both sides.
                while (y < h - 40.dp.toPx()) {
                    drawLine(
                        color = lineCol,
                        start = Offset(16.dp.toPx(), y),
                        end = Offset(w - 16.dp.toPx(), y),
                        strokeWidth = 1.dp.toPx()
                    )
                    // The step is fixed in dp and has no link to the reader's font size or line
                    // height, so the text does not sit on these rules.
                    y += lineSpacing
                }
                
                // PREMIUM RED/PINK MARGIN LINE!
                val marginX = 46.dp.toPx()
                // The vertical margin rule runs the full height at x = 46dp. The continuous reader
                // pads its text 54dp from the left in this style so that the paragraphs start to
                // the right of this rule. The LINED_NOTEBOOK theme gets a fixed color here, while
                // every other theme uses its own accent color at 38% alpha.
                drawLine(
                    color = if (theme == NovelReaderTheme.LINED_NOTEBOOK) Color(0x66E53935) else theme.accentColor.copy(alpha = 0.38f),
                    start = Offset(marginX, 0f),
                    end = Offset(marginX, h),
                    strokeWidth = 1.5.dp.toPx()
                )
                
                // Draw punch holes in beautiful shadows
                val holeX = 14.dp.toPx()
                val holeRadius = 4.5.dp.toPx()
                val holeColor = Color.Black.copy(alpha = 0.12f)
                val holeShadow = Color.Black.copy(alpha = 0.22f)
                
                // Holes sit at 12%, 50% and 88% of the height, 14dp from the left edge. The
                // smaller circle is painted on top of the larger one, so the two blacks stack. The
                // ring between radius 3.5dp and 4.5dp shows 22% black, while the center composites
                // to 1 - (0.78 × 0.88) ≈ 31% black, which makes the middle the darkest part.
                listOf(0.12f, 0.50f, 0.88f).forEach { horizontalFactor ->
                    val cy = h * horizontalFactor
                    // Draw hole outer shadow
                    drawCircle(
                        color = holeShadow,
                        radius = holeRadius,
                        center = Offset(holeX, cy)
                    )
                    // Draw inner dark hole
                    drawCircle(
                        color = holeColor,
                        radius = holeRadius - 1.dp.toPx(),
                        center = Offset(holeX, cy)
                    )
                }
            }

            // CRACKED lays a radial vignette over the whole page and then strokes four fixed crack
            // polylines with two branch sets. Every vertex is a fraction of w and h, so the cracks
            // keep the same shape on any page size. The main cracks use the theme line color at
            // 55% alpha, and the branches and the fainter cracks lower that further with
            // copy(alpha).
            NovelPageStyle.CRACKED -> {
                // PAGE 3 — ELEGANT VICTORIAN CREASED SLIP
                val crackColor = theme.lineOrCrackColor.copy(alpha = 0.55f)
                
                // Draw soft subtle radial glowing vignette
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x332B1808)
                        ),
                        center = Offset(w * 0.5f, h * 0.5f),
                        radius = max(w, h) * 0.72f
                    ),
                    size = size
                )
                
                // Multi-branched fractured custom crack paths
                val path1 = Path().apply {
                    // The top-right crack starts exactly on the top edge at 96% of the width. It
                    // then zigzags down to about a quarter of the page height.
                    moveTo(w * 0.96f, h * 0.0f)
                    lineTo(w * 0.90f, h * 0.05f)
                    lineTo(w * 0.84f, h * 0.09f)
                    lineTo(w * 0.87f, h * 0.14f)
                    lineTo(w * 0.81f, h * 0.20f)
                    lineTo(w * 0.85f, h * 0.26f)
                }
                // The stroke widths here are plain float pixels, not dp. The crack lines therefore
                // keep the same pixel thickness on every screen density, unlike the dp-based lines
                // of the other styles.
                drawPath(path = path1, color = crackColor, style = Stroke(width = 1.3f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Branching minor cracks of Page 3
                val path1_branch = Path().apply {
                    // A moveTo inside one Path starts a new, unconnected segment, so this single
                    // path draws two separate branches. Both start on vertices of path1, (0.90,
                    // 0.05) and (0.84, 0.09), which makes them appear to split off the main crack.
                    moveTo(w * 0.90f, h * 0.05f)
                    lineTo(w * 0.98f, h * 0.08f)
                    moveTo(w * 0.84f, h * 0.09f)
                    lineTo(w * 0.76f, h * 0.11f)
                    lineTo(w * 0.73f, h * 0.15f)
                }
                // A copy with alpha replaces the alpha of crackColor rather than scaling it, so
                // the branches draw at 38% alpha whatever the base value is.
                drawPath(path = path1_branch, color = crackColor.copy(alpha = 0.38f), style = Stroke(width = 0.9f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Crack path bottom left
                val path2 = Path().apply {
                    // The bottom-left crack starts on the left edge at x = 0, 86% down the page,
                    // and ends about 29% of the way across.
                    moveTo(w * 0.0f, h * 0.86f)
                    lineTo(w * 0.08f, h * 0.83f)
                    lineTo(w * 0.14f, h * 0.87f)
                    lineTo(w * 0.22f, h * 0.82f)
                    lineTo(w * 0.29f, h * 0.85f)
                }
                drawPath(path = path2, color = crackColor, style = Stroke(width = 1.3f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Branching of bottom left path
                val path2_branch = Path().apply {
                    // As with the top branches, each moveTo restarts at a vertex of path2, (0.14,
                    // 0.87) and (0.22, 0.82). One branch runs downward and the other runs upward
                    // from the main crack.
                    moveTo(w * 0.14f, h * 0.87f)
                    lineTo(w * 0.18f, h * 0.94f)
                    moveTo(w * 0.22f, h * 0.82f)
                    lineTo(w * 0.25f, h * 0.76f)
                }
                drawPath(path = path2_branch, color = crackColor.copy(alpha = 0.38f), style = Stroke(width = 0.9f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Left vertical subtle fractured branch
                val path3 = Path().apply {
                    // This crack starts on the top edge near the left side and wanders down to 17%
                    // of the height.
                    moveTo(w * 0.06f, h * 0.0f)
                    lineTo(w * 0.09f, h * 0.06f)
                    lineTo(w * 0.05f, h * 0.12f)
                    lineTo(w * 0.11f, h * 0.17f)
                }
                drawPath(path = path3, color = crackColor.copy(alpha = 0.45f), style = Stroke(width = 1.1f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Right edge subtle tear mark
                val path4 = Path().apply {
                    // The tear starts exactly on the right edge, at x = w, and runs leftward near
                    // the bottom of the page.
                    moveTo(w * 1.0f, h * 0.91f)
                    lineTo(w * 0.91f, h * 0.89f)
                    lineTo(w * 0.85f, h * 0.93f)
                    lineTo(w * 0.77f, h * 0.89f)
                }
                drawPath(path = path4, color = crackColor.copy(alpha = 0.45f), style = Stroke(width = 1.1f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
            }

            // Both shadow rectangles cover the whole canvas, but a horizontal gradient clamps to
            // its end colors outside startX..endX. The left shadow is therefore visible only in
            // the first 36dp and is transparent beyond that. The right shadow is transparent
            // everywhere left of w - 16dp.
            NovelPageStyle.DECKLED -> {
                // PAGE 4 — ROYAL CREAM LUXURY: decorative elegant rules and frames
                
                // 1. Beautiful subtle binding shadow on Left side
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.22f),
                            Color.Black.copy(alpha = 0.07f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 36.dp.toPx()
                    ),
                    size = size
                )
                
                // 2. Spine slight shadow on Right side
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.08f)
                        ),
                        startX = w - 16.dp.toPx(),
                        endX = w
                    ),
                    size = size
                )
                
                // 3. Inner guide rule frames in the theme's line color
                val margin1 = 10.dp.toPx()
                // The two frames are inset 10dp and 14dp, which leaves 4dp between them. On a 400
                // by 800 dp canvas the outer frame is 380 by 780 and the inner frame is 372 by
                // 772. The inner frame also multiplies the alpha down to 30% through copy.
                val margin2 = 14.dp.toPx()
                // Both frames derive from this one color. The second frame's copy(alpha = 0.30f)
                // sets its alpha to 0.30 outright instead of 0.45 × 0.30.
                val frameColor = theme.lineOrCrackColor.copy(alpha = 0.45f)
                
                // Outer standard rule
                drawRect(
                    color = frameColor,
                    topLeft = Offset(margin1, margin1),
                    size = Size(w - margin1 * 2f, h - margin1 * 2f),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Inner dual decorative frame rule
                drawRect(
                    color = frameColor.copy(alpha = 0.30f),
                    topLeft = Offset(margin2, margin2),
                    size = Size(w - margin2 * 2f, h - margin2 * 2f),
                    style = Stroke(width = 0.75.dp.toPx())
                )
                
                // Gorgeous symmetric corner dots in rich accent colors
                val cornerDotRadius = 2.dp.toPx()
                // At a 12dp inset the corner dots sit between the outer frame at 10dp and the
                // inner frame at 14dp, so each dot falls in the gap between the two rules.
                val cornerInset = 12.dp.toPx()
                val cornerOffsets = listOf(
                    Offset(cornerInset, cornerInset),
                    Offset(w - cornerInset, cornerInset),
                    Offset(cornerInset, h - cornerInset),
                    Offset(w - cornerInset, h - cornerInset)
                )
                // The order of the four corners does not matter, because every dot has the same
                // size and color.
                cornerOffsets.forEach { corner ->
                    drawCircle(
                        color = theme.accentColor.copy(alpha = 0.4f),
                        radius = cornerDotRadius,
                        center = corner
                    )
                }
            }
        }
    }
}


/**
 * Hosts the whole reading flow for one chapter of one novel. novelSlug and chapterSlug pick what
 * to load. onChapterChanged receives the slug the user picked from the footer, the header, the
 * list buttons or the chapter sheet, and the caller is expected to come back with the new
 * chapterSlug. onExit runs when the back chain runs out, when the header back button is pressed,
 * or when the back button in the loading and error views is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NovelReaderScreen(
    model: MainViewModel,
    novelSlug: String,
    chapterSlug: String,
    onExit: () -> Unit,
    onChapterChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, so the mode is set once when the screen enters composition and not again on
    // chapter changes. Leaving the screen returns the mode to exploring and syncs.
    DisposableEffect(Unit) {
        model.setActivityMode(CurrentActivityMode.READING_NOVEL)
        // A DisposableEffect block must end by returning its dispose result.
        // ReaderDisposeEffect(model) is therefore the last expression, after the reading mode is
        // set, and it supplies the cleanup that runs when the screen leaves composition.
        ReaderDisposeEffect(model)
    }

    LaunchedEffect(novelSlug, chapterSlug) {
        // This runs on first composition and again whenever either slug changes, and changing a
        // key cancels the previous effect coroutine. The Retry button in the error view calls the
        // same loader directly, because a failed load does not change any key and would never
        // relaunch this effect.
        model.loadNovelChapter(novelSlug, chapterSlug)
    }

    val chapterContent = model.activeChapterContent
    val settings = model.novelReaderSettings
    // Collecting the download manager's task flow as state recomposes the header on each task
    // update. That is what lets the download icon switch between idle, progress and done without a
    // manual refresh.
    val tasks by model.downloadManager.tasks.collectAsState()
    
    // Publish the current reading activity
    LaunchedEffect(chapterContent?.title, chapterSlug, novelSlug) {
        // The display title is rebuilt from the slug on every relaunch. Hyphens become spaces and
        // each word gets an upper-case first letter, so "my-hero-story" becomes "My Hero Story".
        // Only the first letter changes, and the rest of each word keeps its case.
        val activeTitle = novelSlug.replace("-", " ").split(" ").joinToString(" ") { word ->
            if (word.isNotEmpty()) word.first().toString().uppercase() + word.substring(1) else word
        }
        // A blank or missing chapter title falls back to the slug with spaces, so "chapter-12"
        // shows as "chapter 12". The effect is keyed on the title as well, so it publishes again
        // once the loaded title arrives.
        val chapDisplay = chapterContent?.title?.takeIf { it.isNotBlank() } ?: chapterSlug.replace("-", " ")
        model.updateCurrentActivity(
            activity = "Reading $activeTitle - $chapDisplay",
            activityType = "NOVEL",
            targetId = novelSlug
        )
    }

    // Both sheet flags start closed and decide whether their ModalBottomSheet is in composition at
    // all. The back handler closes the customization sheet before the chapter sheet.
    var showCustomization by remember { mutableStateOf(false) }
    var showChapterListSheet by remember { mutableStateOf(false) }
    // The header and footer start visible. Tapping anywhere on the reading area flips this flag.
    var isControlsVisible by remember { mutableStateOf(true) }

    // Reader scrolling states
    val totalParagraphs = chapterContent?.paragraphs?.size ?: 0
    // This scope belongs to the composition, so animations launched from the back handler are
    // cancelled if the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    // This list state and the pager state below are remembered once and reused across chapters,
    // which is why the reset effect below has to scroll them back by hand.
    val scrollState = rememberLazyListState()
    // The page count is supplied as a lambda, so the pager follows the current paragraph count,
    // with one page per paragraph. While no content is loaded the count is 0.
    val pagerState = rememberPagerState(pageCount = { totalParagraphs })

    // Reset scroll indices on chapter transitions
    LaunchedEffect(chapterSlug) {
        // Both states are reset whatever the current mode is. A later switch between continuous
        // and paged mode therefore also starts at the top of the new chapter, not at a stale
        // position from the previous one.
        scrollState.scrollToItem(0)
        pagerState.scrollToPage(0)
    }

    // Back presses unwind one layer at a time in this order: the customization sheet, then the
    // chapter sheet, then the reading position, and only after that is the screen left. In paged
    // mode each press turns back one page, so from page 5 it takes five presses before onExit
    // runs. In continuous mode one press jumps to the top and the next press leaves. Only one
    // sheet closes per press, even if both are open.
    val onHardwareBack = {
        if (showCustomization) {
            showCustomization = false
        } else if (showChapterListSheet) {
            showChapterListSheet = false
        } else if (!settings.isContinuousScroll && pagerState.currentPage > 0) {
            // animateScrollToPage suspends, so it runs in the composition's coroutine scope.
            // Because the handler returns at once, a quick second press can read the same
            // currentPage before the animation has moved.
            coroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage - 1)
            }
        } else if (settings.isContinuousScroll && scrollState.firstVisibleItemIndex > 0) {
            coroutineScope.launch {
                // Continuous mode does not step back one paragraph. It animates straight to item
                // 0, the chapter heading, so that the next press can exit.
                scrollState.animateScrollToItem(0)
            }
        } else {
            onExit()
        }
    }

    // Enabled is always true, so every system back press on this screen goes through the unwinding
    // chain above. The screen is left only when that chain reaches onExit.
    BackHandler(enabled = true) {
        onHardwareBack()
    }

    // Computed theme dynamics
    val activeTextColor = if (settings.customTextColor.color != Color.Unspecified) {
        // Color.Unspecified on the chosen ink color means "follow the theme". Any other ink color
        // overrides the theme text color for the body text, the heading and the error title.
        settings.customTextColor.color
    } else {
        settings.theme.textColor
    }

    val activeSecondaryColor = if (settings.customTextColor.color != Color.Unspecified) {
        // The secondary color is the custom ink at 65% alpha. It is used for the footer progress
        // bar, the percent label and the skip icons.
        settings.customTextColor.color.copy(alpha = 0.65f)
    } else {
        settings.theme.secondaryColor
    }

    // Reading progress through the continuous list or the pager, depending on the mode
    val scrollProgress by remember(settings.isContinuousScroll) {
        // The state is keyed on the mode so that it is rebuilt when the mode flips. In paged mode,
        // 5 pages on page 2 gives 2 / 4 = 0.5. In continuous mode the item count includes the
        // heading and the footer: 10 paragraphs make 12 items, and a first visible index of 6
        // gives 6 / 11 ≈ 0.545. The value reaches 1 only when the last item is the first one
        // visible. With zero or one item it stays 0.
        derivedStateOf {
            if (!settings.isContinuousScroll) {
                val pages = pagerState.pageCount
                if (pages <= 1) 0f
                else (pagerState.currentPage.toFloat() / (pages - 1)).coerceIn(0f, 1f)
            } else {
                val totalItems = scrollState.layoutInfo.totalItemsCount
                if (totalItems <= 1) 0f
                else (scrollState.firstVisibleItemIndex.toFloat() / (totalItems - 1)).coerceIn(0f, 1f)
            }
        }
    }

    // Children of this Box are stacked in the order they are written. The paper texture comes
    // first, then the tappable text, the dimmer, the header and footer, and the sheets last, so
    // each later layer draws over the earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(settings.theme.backgroundColor)
    ) {
        // 1. Loading or Failing View
        if (model.chapterContentLoading && chapterContent == null) {
            // The spinner only shows while nothing is loaded yet. If content is still present
            // while a new load runs, the old text stays on screen instead. When content is null
            // and there is neither a load nor an error, only the themed background shows.
            Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                IconButton(
                    onClick = onExit,
                    modifier = Modifier
                        .padding(16.dp)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0x60000000))
                        .border(1.dp, Color(0x35FFFFFF), CircleShape)
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, tint = Color.White)
                }
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(36.dp), color = settings.theme.accentColor)
            }
        } else {
            // This check sits in the else branch of the loading check, so the error view appears
            // only when no load is in progress, an error is set and there is no content to fall
            // back on.
            if (model.chapterContentError != null && chapterContent == null) {
                Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    IconButton(
                        onClick = onExit,
                        modifier = Modifier
                            .padding(16.dp)
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0x60000000))
                            .border(1.dp, Color(0x35FFFFFF), CircleShape)
                    ) {
                        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, tint = Color.White)
                    }

                    Box(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Failed to Load Chapter", color = activeTextColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(6.dp))
                            // If the error becomes null between the check above and this line, the
                            // generic message is shown instead of an empty line.
                            Text(model.chapterContentError ?: "Unable to fetch chapter text", color = activeSecondaryColor, fontSize = 12.sp, textAlign = TextAlign.Center)
                            Spacer(modifier = Modifier.height(14.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Retry reloads the same novel and chapter slugs that are
                                // currently on screen.
                                Button(onClick = { model.loadNovelChapter(novelSlug, chapterSlug) }, shape = ottPillShape, colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) { Text("Retry Load") }
                                // The chapter sheet is composed outside the content block below,
                                // so it can open from this error view even though no chapter text
                                // is loaded.
                                Button(onClick = { showChapterListSheet = true }, shape = ottPillShape, colors = ButtonDefaults.buttonColors(containerColor = Color(0x22FFFFFF), contentColor = Color.White)) { Text("Select Chapter") }
                            }
                        }
                    }
                }
            }

            // 2. Content Reader View
            if (chapterContent != null) {
                // Background ink textures
                NovelPaperBackground(settings.pageStyle, settings.theme)

                // The tap target uses its own interaction source with a null indication, so
                // toggling the controls shows no ripple over the text.
                val interactionSource = remember { MutableInteractionSource() }
                // Tap screen to show/hide menu
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null // Remove visible click flash highlights
                        ) {
                            // Any tap that no child consumes lands here, including taps in the
                            // padding around the text. The footer buttons in the list consume
                            // their own clicks and so do not toggle the controls.
                            isControlsVisible = !isControlsVisible
                        }
                ) {
                    if (settings.isContinuousScroll) {
                        // Vertical lazy list
                        val topPadding = 70.dp
                        // In the LINED style the text is pushed to 54dp so that it clears the
                        // margin rule that NovelPaperBackground draws at 46dp. Paged mode always
                        // uses 22dp and ignores the page style.
                        val leftMargin = if (settings.pageStyle == NovelPageStyle.LINED) 54.dp else 22.dp
                        
                        // The items are laid out as index 0 for the heading, 1 to n for the
                        // paragraphs and n + 1 for the footer. The item count the progress
                        // calculation reads is therefore always the paragraph count plus 2.
                        LazyColumn(
                            state = scrollState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = leftMargin, top = topPadding, end = 22.dp, bottom = 90.dp),
                            verticalArrangement = Arrangement.spacedBy((settings.fontSize * 0.7f).dp)
                        ) {
                            // Chapter heading
                            item {
                                // The heading scales with the reader font size. At 18sp the title
                                // is 24.3sp with a 28.8sp line height, and it is followed by a
                                // short accent bar.
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        text = chapterContent.title,
                                        color = activeTextColor,
                                        fontSize = (settings.fontSize * 1.35f).sp,
                                        fontWeight = FontWeight.Black,
                                        fontFamily = settings.fontFamily.fontFamily,
                                        textAlign = TextAlign.Center,
                                        lineHeight = (settings.fontSize * 1.6f).sp
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Accent separator line
                                    Box(
                                        modifier = Modifier
                                            .width(40.dp)
                                            .height(2.dp)
                                            .background(settings.theme.accentColor.copy(alpha = 0.6f))
                                    )
                                }
                            }

                            // Paragraphs items
                            val paragraphs = chapterContent.paragraphs
                            // Paragraph items have no key, so they are tracked by position. At
                            // 18sp with a line height of 1.75 each paragraph uses 31.5sp lines,
                            // and the items are spaced 18 × 0.7 = 12.6dp apart.
                            items(paragraphs) { p ->
                                Text(
                                    text = if (settings.indentParagraphs) "    ${p}" else p,
                                    color = activeTextColor,
                                    fontSize = settings.fontSize.sp,
                                    fontFamily = settings.fontFamily.fontFamily,
                                    lineHeight = (settings.fontSize * settings.lineHeight).sp
                                )
                            }

                            // Footer Link Navigation Buttons
                            item {
                                Spacer(modifier = Modifier.height(24.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A small spacer stands in for a missing Previous button. With
                                    // SpaceBetween, the Next button then still sits at the right
                                    // edge instead of sliding to the left.
                                    if (chapterContent.prevChapterSlug != null) {
                                        Button(
                                            onClick = { onChapterChanged(chapterContent.prevChapterSlug) },
                                            shape = ottPillShape,
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0x20FFFFFF), contentColor = activeTextColor)
                                        ) {
                                            Icon(imageVector = Icons.Rounded.ChevronLeft, contentDescription = null, modifier = Modifier.size(18.dp))
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Text("Previous", fontSize = 12.sp)
                                        }
                                    } else {
                                        Spacer(modifier = Modifier.width(10.dp))
                                    }

                                    // The spacer when there is no next chapter keeps the Previous
                                    // button on the left. When neither slug exists, the row holds
                                    // only two spacers.
                                    if (chapterContent.nextChapterSlug != null) {
                                        Button(
                                            onClick = { onChapterChanged(chapterContent.nextChapterSlug) },
                                            shape = ottPillShape,
                                            colors = ButtonDefaults.buttonColors(containerColor = settings.theme.accentColor, contentColor = Color.White)
                                        ) {
                                            Text("Next", fontSize = 12.sp)
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
                                        }
                                    } else {
                                        Spacer(modifier = Modifier.width(10.dp))
                                    }
                                }
                            }
                        }
                    } else {
                        // Horizontal swipe pager
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 22.dp, top = 80.dp, end = 22.dp, bottom = 90.dp)
                        ) { page ->
                            val p = chapterContent.paragraphs.getOrNull(page) ?: ""
                            // Each page shows one paragraph centered in the padded pager area.
                            // getOrNull guards against a page index past the current paragraph
                            // list, for example while the list shrinks after a chapter change, and
                            // shows an empty page instead.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The page text is larger than in list mode. At 18sp with a line
                                // height of 1.75 it renders at 19.8sp with 18 × 1.75 × 1.15 ≈
                                // 36.2sp lines. A long paragraph can be taller than the page area,
                                // because this Box does not scroll.
                                Text(
                                    text = if (settings.indentParagraphs) "    ${p}" else p,
                                    color = activeTextColor,
                                    fontSize = (settings.fontSize * 1.1f).sp,
                                    fontFamily = settings.fontFamily.fontFamily,
                                    lineHeight = (settings.fontSize * settings.lineHeight * 1.15f).sp
                                )
                            }
                        }
                    }
                }

                // 3. Brightness overlay mask
                if (settings.brightness < 1f) {
                    // The dimmer is skipped at full brightness. Below that, its alpha is (1 -
                    // brightness) × 0.75, so 0.6 gives 30% black, and the slider's floor of 0.3
                    // gives the strongest dimming at 52.5%. It is drawn after the text but before
                    // the header and footer, so the controls stay at full brightness.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = (1f - settings.brightness) * 0.75f))
                    )
                }

                // 4. Scrim or UI controls menu
                AnimatedVisibility(
                    visible = isControlsVisible,
                    modifier = Modifier.align(Alignment.TopCenter),
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    // Top Header layout
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .background(Brush.verticalGradient(colors = listOf(Color(0xCC000000), Color.Transparent)))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This button calls onExit directly, skipping the page-by-page unwinding
                        // that system back goes through.
                        IconButton(
                            onClick = onExit,
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(19.dp))
                                .background(Color(0x60000000))
                                .border(1.dp, Color(0x3FFFFFFF), RoundedCornerShape(19.dp))
                        ) {
                            // The header back button's icon is fixed white, like the rest of the
                            // header, because it always sits on a dark gradient whatever the theme
                            // is.
                            Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
                        }

                        Spacer(modifier = Modifier.width(12.dp))

                        // The weighted column takes all the width left between the back button and
                        // the two trailing icons, so a long title ellipsizes instead of pushing
                        // them off screen.
                        Column(modifier = Modifier.weight(1f)) {
                            // Only the title line can ellipsize; the action row below it has a
                            // fixed set of icons.
                            Text(
                                text = chapterContent.title.orEmpty(),
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            
                            // Track Action items (Download, Playlist, etc.)
                            Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Download tasks are matched by novel and chapter slug.
                                val downloadTask = tasks.find { it.itemId == novelSlug && it.chapterId == chapterSlug }
                                // find returns the first task that matches both slugs, so if
                                // several tasks share a novel and chapter, only the earliest one
                                // in the list sets the state. With no matching task, both flags
                                // are false and the icon shows the plain download arrow.
                                val isDownloaded = downloadTask?.status == DownloadStatus.COMPLETED
                                // A queued task counts as downloading. The button therefore shows
                                // the cancel overlay and cancels the task even before any progress
                                // has been made.
                                val isDownloading = downloadTask?.status == DownloadStatus.DOWNLOADING || downloadTask?.status == DownloadStatus.QUEUED
                                
                                // The click resolves one of three actions in priority order:
                                // delete a completed download, cancel a queued or running one, or
                                // else start a new download. The flags are read from the same
                                // composition that drew the icon, so the action always matches
                                // what the user saw.
                                IconButton(
                                    onClick = {
                                        if (isDownloaded) {
                                            // Deleting goes through the download manager by slug
                                            // and does not touch the text on screen, which remains
                                            // loaded from the view model.
                                            model.downloadManager.deleteDownloadedNovelChapter(novelSlug, chapterSlug)
                                        } else if (isDownloading) {
                                            // Cancelling names the task by its type and both
                                            // slugs, not by a task object.
                                            model.downloadManager.cancelTask(DownloadType.NOVEL, novelSlug, chapterSlug)
                                        } else {
                                            maybeDownloadChapter(isDownloaded, model, novelSlug, chapterSlug, chapterContent)
                                        }
                                    },
                                    modifier = Modifier.size(30.dp).padding(end = 4.dp)
                                ) {
                                    // While a task is running, a ring shows its progress with a
                                    // close icon inside it. A missing progress value draws as an
                                    // empty ring.
                                    if (isDownloading) {
                                        val progress = downloadTask?.progress ?: 0f
                                        Box(contentAlignment = Alignment.Center) {
                                            // The accent color is read from the view model's
                                            // settings here, instead of the local settings value
                                            // used elsewhere. Both refer to the same settings
                                            // source.
                                            CircularProgressIndicator(
                                                progress = { progress },
                                                modifier = Modifier.size(18.dp),
                                                color = model.novelReaderSettings.theme.accentColor,
                                                strokeWidth = 2.dp,
                                                trackColor = Color.White.copy(alpha = 0.2f)
                                            )
                                            // The close glyph sits in the center of the ring and
                                            // tells the user that the tap will cancel.
                                            Icon(Icons.Rounded.Close, contentDescription = "Cancel Download", modifier = Modifier.size(12.dp), tint = Color.White)
                                        }
                                    } else {
                                        // Outside a running download, the check mark and the
                                        // download arrow distinguish a finished download from no
                                        // download at all. A failed or otherwise ended task also
                                        // shows the arrow.
                                        Icon(
                                            imageVector = if (isDownloaded) Icons.Rounded.CheckCircle else Icons.Rounded.Download,
                                            contentDescription = if (isDownloaded) "Downloaded" else "Download",
                                            tint = Color.White,
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                }

                                // Playlist membership is keyed by novel slug alone, so toggling it
                                // here affects the whole novel, not just the current chapter.
                                IconButton(
                                    onClick = { model.toggleNovelPlaylist(novelSlug) },
                                    modifier = Modifier.size(30.dp).padding(end = 4.dp)
                                ) {
                                    // The icon and its description both test membership on each
                                    // composition, so they follow the view model's list after each
                                    // toggle.
                                    Icon(
                                        imageVector = if (novelSlug in model.novelPlaylist) Icons.Rounded.PlaylistAddCheck else Icons.Rounded.PlaylistAdd,
                                        contentDescription = if (novelSlug in model.novelPlaylist) "Remove from Playlist" else "Add to Playlist",
                                        tint = Color.White,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }

                                // Bookmarks are also per novel slug, not per chapter or reading
                                // position.
                                IconButton(
                                    onClick = { model.toggleNovelBookmark(novelSlug) },
                                    modifier = Modifier.size(30.dp).padding(end = 4.dp)
                                ) {
                                    // The filled icon means the slug is in the bookmark
                                    // collection, and the outline means it is not.
                                    Icon(
                                        imageVector = if (novelSlug in model.novelBookmarks) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                                        contentDescription = if (novelSlug in model.novelBookmarks) "Remove from Bookmarks" else "Add to Bookmarks",
                                        tint = Color.White,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }

                                // This counts raw paragraphs, which in paged mode is also the page
                                // count.
                                Text(
                                    text = "${chapterContent.paragraphs.size} paragraphs",
                                    color = Color.White.copy(alpha = 0.6f),
                                    fontSize = 10.sp
                                )
                            }
                        }

                        // This only opens the chapter sheet. The sheet itself reads the view
                        // model's chapter list.
                        IconButton(
                            onClick = { showChapterListSheet = true }
                        ) {
                            Icon(imageVector = Icons.AutoMirrored.Rounded.List, contentDescription = "Chapters", tint = Color.White)
                        }
                        // This opens the customization sheet, which back closes before anything
                        // else.
                        IconButton(
                            onClick = { showCustomization = true }
                        ) {
                            Icon(imageVector = Icons.Rounded.Tune, contentDescription = "Theme Customize", tint = Color.White)
                        }
                    }
                }

                // The footer slides in from its own height below, the mirror of the header. Both
                // are tied to the same visibility flag, so they always show and hide together.
                AnimatedVisibility(
                    visible = isControlsVisible,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
                ) {
                    // Reading footer
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color(0xCC000000))))
                            .padding(horizontal = 24.dp, vertical = 16.dp)
                            .navigationBarsPadding(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Reading progress bar
                        LinearProgressIndicator(
                            progress = { scrollProgress },
                            modifier = Modifier.fillMaxWidth(),
                            color = activeSecondaryColor,
                            trackColor = Color.White.copy(alpha = 0.3f)
                        )

                        Spacer(modifier = Modifier.height(2.dp))

                        // Hook previous/next buttons in simple row
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The button is disabled when there is no previous slug, and the click
                            // also checks the slug before navigating, so a null slug never reaches
                            // the callback.
                            IconButton(
                                onClick = {
                                    if (chapterContent.prevChapterSlug != null) onChapterChanged(chapterContent.prevChapterSlug)
                                },
                                enabled = chapterContent.prevChapterSlug != null
                            ) {
                                Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "Prev", tint = activeSecondaryColor)
                            }

                            // toInt truncates, so a progress of 0.999 shows "99%". The label reads
                            // 100% only when the progress is exactly 1.
                            Text(
                                text = "${(scrollProgress * 100).toInt()}%",
                                color = activeSecondaryColor,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // This is the same guarded pattern as the previous button, but it uses
                            // the next chapter slug.
                            IconButton(
                                onClick = {
                                    if (chapterContent.nextChapterSlug != null) onChapterChanged(chapterContent.nextChapterSlug)
                                },
                                enabled = chapterContent.nextChapterSlug != null
                            ) {
                                Icon(imageVector = Icons.Rounded.SkipNext, contentDescription = "Next", tint = activeSecondaryColor)
                            }
                        }
                    }
                }

                // 5. Customizing modal menu
                if (showCustomization) {
                    // This sheet is only composed inside the content branch, so it cannot open
                    // from the loading or error views. skipPartiallyExpanded opens it at full
                    // height right away.
                    ModalBottomSheet(
                        onDismissRequest = { showCustomization = false },
                        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                        containerColor = Color(0xFF12151E),
                        contentColor = Color.White
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            Text("Reader Customization", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)

                            // Background Style section
                            Column {
                                Text("Page Texture & Style", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // There is one chip per page style entry. Tapping a chip
                                    // writes only the pageStyle field, and the background is
                                    // redrawn with the new texture on the next composition.
                                    NovelPageStyle.entries.forEach { style ->
                                        val isSelected = settings.pageStyle == style
                                        // The selected chip gets a thicker accent border and a
                                        // tinted fill. Every other chip gets a faint white
                                        // outline.
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(
                                                    if (isSelected) settings.theme.accentColor.copy(alpha = 0.2f)
                                                    else Color(0x14FFFFFF)
                                                )
                                                .border(
                                                    if (isSelected) 1.5.dp else 1.dp,
                                                    if (isSelected) settings.theme.accentColor else Color(0x25FFFFFF),
                                                    RoundedCornerShape(10.dp)
                                                )
                                                .clickable { setPageStyle(model, settings, style) }
                                                .padding(horizontal = 14.dp, vertical = 9.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = style.displayName,
                                                color = if (isSelected) Color.White else ottTextSecondary,
                                                fontSize = 11.5.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }

                            // Paper theme swatches
                            Column {
                                Text("Paper Theme", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Each swatch previews its own theme, using that theme's
                                    // background, text and accent colors rather than the active
                                    // ones. The user can see every theme before picking it.
                                    NovelReaderTheme.entries.forEach { theme ->
                                        val isSelected = settings.theme == theme
                                        Box(
                                            modifier = Modifier
                                                .width(100.dp)
                                                .height(44.dp)
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(theme.backgroundColor)
                                                .border(
                                                    if (isSelected) 2.dp else 1.dp,
                                                    if (isSelected) theme.accentColor else Color(0x30FFFFFF),
                                                    RoundedCornerShape(10.dp)
                                                )
                                                .clickable { setReaderTheme(model, settings, theme) },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Long theme names are cut to one line so that every
                                            // swatch keeps its fixed 100 by 44 dp size.
                                            Text(
                                                text = theme.displayName,
                                                color = theme.textColor,
                                                fontSize = 10.5.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.padding(horizontal = 6.dp)
                                            )
                                        }
                                    }
                                }
                            }

                            // Custom Text Color ink
                            Column {
                                Text("Text Ink Color", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    NovelTextColor.entries.forEach { color ->
                                        val isSelected = settings.customTextColor == color
                                        // Determine preview ink swatch circle
                                        val swatchColor = if (color.color != Color.Unspecified) color.color else settings.theme.textColor

                                        // The ink chips are compared against the stored custom
                                        // text color. An entry whose color is Unspecified means
                                        // "use theme text", so its swatch shows the current
                                        // theme's text color.
                                        Row(
                                            modifier = Modifier
                                                .clip(ottPillShape)
                                                .background(
                                                    if (isSelected) settings.theme.accentColor.copy(alpha = 0.22f)
                                                    else Color(0x14FFFFFF)
                                                )
                                                .border(
                                                    if (isSelected) 1.5.dp else 1.dp,
                                                    if (isSelected) settings.theme.accentColor else Color(0x25FFFFFF),
                                                    ottPillShape
                                                )
                                                .clickable { setTextColor(model, settings, color) }
                                                .padding(horizontal = 10.dp, vertical = 7.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The thin light border keeps a dark swatch visible
                                            // against the dark sheet background.
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .clip(CircleShape)
                                                    .background(swatchColor)
                                                    .border(0.8.dp, Color(0x55FFFFFF), CircleShape)
                                            )
                                            Spacer(modifier = Modifier.width(6.dp))
                                            Text(
                                                text = color.displayName,
                                                color = if (isSelected) Color.White else ottTextSecondary,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }

                            // Font size
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text("Font Size", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    // The label truncates with toInt. Because the slider snaps to
                                    // whole numbers, the displayed size equals the stored value.
                                    Text("${settings.fontSize.toInt()}sp", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                // With 14 steps there are 16 stops between 13 and 28, which gives
                                // whole-number sizes: 13, 14, and so on up to 28. Each drag event
                                // writes a new settings copy through the view model.
                                Slider(
                                    value = settings.fontSize,
                                    onValueChange = { setFontSize(model, settings, it) },
                                    valueRange = 13f..28f,
                                    steps = 14,
                                    colors = SliderDefaults.colors(
                                        thumbColor = settings.theme.accentColor,
                                        activeTrackColor = settings.theme.accentColor,
                                        inactiveTrackColor = Color(0x30FFFFFF)
                                    )
                                )
                            }

                            // Font family family list chips
                            Column {
                                Text("Font Family", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The chips share the row equally through weight, so adding a
                                    // font family narrows every chip instead of scrolling the row.
                                    NovelFontFamily.entries.forEach { family ->
                                        val isSelected = settings.fontFamily == family
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(ottPillShape)
                                                .background(if (isSelected) settings.theme.accentColor else Color(0x18FFFFFF))
                                                .clickable { setFontFamily(model, settings, family) }
                                                .padding(vertical = 8.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Each chip label is set in its own font, so the chip
                                            // is itself a preview.
                                            Text(
                                                text = family.displayName,
                                                color = if (isSelected) Color.White else ottTextSecondary,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold,
                                                fontFamily = family.fontFamily
                                            )
                                        }
                                    }
                                }
                            }

                            // Line Height options chips
                            Column {
                                Text("Line Spacing", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The three presets are 0.35 apart. With a tolerance of 0.1 at
                                    // most one chip can be selected. A stored value such as 1.6,
                                    // which sets no preset, leaves all three chips unselected.
                                    val lineMults = listOf(1.4f to "Compact", 1.75f to "Standard", 2.1f to "Relaxed")
                                    lineMults.forEach { (mult, name) ->
                                        val isSelected = abs(settings.lineHeight - mult) < 0.1f
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(ottPillShape)
                                                .background(if (isSelected) settings.theme.accentColor else Color(0x18FFFFFF))
                                                .clickable { setLineHeight(model, settings, mult) }
                                                .padding(vertical = 8.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = name,
                                                color = if (isSelected) Color.White else ottTextSecondary,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }

                            // Scroll / Page switches
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column {
                                    Text("Continuous Scroll", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    Text("Scroll vertically vs horizontal pages", color = ottTextSecondary, fontSize = 10.sp)
                                }
                                // Switching the mode hands progress tracking to the other state
                                // object. Neither the list position nor the page position is
                                // carried over, so the reader resumes wherever that other state
                                // was left.
                                Switch(
                                    checked = settings.isContinuousScroll,
                                    onCheckedChange = { setContinuousScroll(model, settings, it) },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = settings.theme.accentColor
                                    )
                                )
                            }

                            // Paragraph indent switch
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column {
                                    Text("Indent Paragraphs", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    Text("Traditional book paragraph indent", color = ottTextSecondary, fontSize = 10.sp)
                                }
                                // Indenting prepends four spaces to each paragraph when it is
                                // drawn, in both modes. The stored paragraph text is not changed.
                                Switch(
                                    checked = settings.indentParagraphs,
                                    onCheckedChange = { setIndentParagraphs(model, settings, it) },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = settings.theme.accentColor
                                    )
                                )
                            }

                            // 6. Filter/Brightness Dimmer scale
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text("Night Dimmer", color = ottTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    // This label shows the brightness value itself, so the
                                    // slider's floor displays as 30%. The overlay above turns that
                                    // into 52.5% black.
                                    Text("${(settings.brightness * 100).toInt()}%", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                // The slider has no steps, so the brightness is continuous between
                                // 0.3 and 1.0. At 1.0 the dimmer overlay is removed completely.
                                Slider(
                                    value = settings.brightness,
                                    onValueChange = { setBrightness(model, settings, it) },
                                    valueRange = 0.3f..1f,
                                    colors = SliderDefaults.colors(
                                        thumbColor = settings.theme.accentColor,
                                        activeTrackColor = settings.theme.accentColor,
                                        inactiveTrackColor = Color(0x30FFFFFF)
                                    )
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                }
            }

            // 7. Jump-to-Chapter options sheet
            if (showChapterListSheet) {
                // The chapter sheet is composed outside the content branch, so it is reachable
                // from the error view's "Select Chapter" button as well as from the header. The
                // list is fixed at 400dp tall and scrolls inside the sheet.
                ModalBottomSheet(
                    onDismissRequest = { showChapterListSheet = false },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    containerColor = Color(0xFF10131B),
                    contentColor = Color.White
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text("Jump to Chapter", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        Spacer(modifier = Modifier.height(10.dp))
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().height(400.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The slug is the list key, so every chapter slug in the view model's
                            // list must be unique; a lazy list rejects duplicate keys.
                            items(model.novelChapters, key = { it.slug }) { chap ->
                                val isActive = chapterSlug == chap.slug
                                // The active row is found by comparing with the chapterSlug
                                // parameter, so the highlight follows what the caller asked for
                                // even before its content has loaded.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (isActive) ottAccent.copy(alpha = 0.1f) else Color.Transparent)
                                        .clickable {
                                            // The callback runs first and the sheet closes
                                            // afterwards. Picking the chapter that is already open
                                            // still calls onChapterChanged with the same slug.
                                            onChapterChanged(chap.slug)
                                            showChapterListSheet = false
                                        }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = chap.title,
                                            color = if (isActive) Color.White else Color(0xFFCADBEE),
                                            fontSize = 12.5.sp,
                                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The release time line is shown only when the field is
                                        // neither null nor empty, so rows without it are one line
                                        // shorter.
                                        if (!chap.releaseTime.isNullOrEmpty()) {
                                            Text(
                                                text = chap.releaseTime,
                                                color = ottTextSecondary,
                                                fontSize = 9.5.sp
                                            )
                                        }
                                    }
                                    
                                    // The small tag marks the row that matches the current chapter
                                    // slug.
                                    if (isActive) {
                                        Text(
                                            text = "reading",
                                            color = ottAccent,
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a compact previous/percent/next bar for one chapter. Each arrow is disabled and dimmed
 * when its slug is null, and a tap hands the target slug to onNavigate. The percent is read from
 * readProgress during composition, so the bar recomposes as the progress state changes.
 */
@Composable
private fun ChapterNavigationBar(
    chapter: NovelChapterContent,
    onNavigate: (String) -> Unit,
    accentColor: Color,
    readProgress: State<Float>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xE6000000))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = { chapter.prevChapterSlug?.let { onNavigate(it) } },
            enabled = chapter.prevChapterSlug != null
        ) {
            // The tint is dimmed as well as disabled, so a missing previous chapter is visible and
            // not just inert.
            Icon(
                Icons.Default.ChevronLeft,
                contentDescription = "Previous Chapter",
                tint = if (chapter.prevChapterSlug != null) Color.White else Color(0x40FFFFFF)
            )
        }
        // The value is truncated to a whole percent, the same way as in the reader footer.
        Text(
            "${(readProgress.value * 100).toInt()}%",
            color = accentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        IconButton(
            onClick = { chapter.nextChapterSlug?.let { onNavigate(it) } },
            enabled = chapter.nextChapterSlug != null
        ) {
            // This is the mirror of the previous arrow: white when a next slug exists, faded
            // otherwise.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = "Next Chapter",
                tint = if (chapter.nextChapterSlug != null) Color.White else Color(0x40FFFFFF)
            )
        }
    }
}

// Queues the chapter for offline reading unless it is already downloaded.
private fun maybeDownloadChapter(
    isDownloaded: Boolean,
    viewModel: MainViewModel,
    novelSlug: String,
    chapterSlug: String,
    chapter: NovelChapterContent
): Unit {
    if (!isDownloaded) {
        // The novel name passed along is the slug with hyphens replaced by spaces, in lower case,
        // so "my-novel" becomes "my novel". This differs from the capitalized title that the
        // activity line uses. The chapter title is taken from the loaded content.
        viewModel.downloadNovelChapter(novelSlug, novelSlug.replace("-", " "), "", chapterSlug, chapter.title)
    }
}

/**
 * Copies the settings snapshot the chip was composed with, with only the page style replaced, and
 * hands the whole object to the view model.
 */
private fun setPageStyle(viewModel: MainViewModel, settings: NovelReaderSettings, title: NovelPageStyle): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(pageStyle = title))
}

/**
 * Like the other setters, this builds the new settings from the captured snapshot with only the
 * theme changed. All other fields keep the values they had when the sheet was composed.
 */
private fun setReaderTheme(viewModel: MainViewModel, settings: NovelReaderSettings, moon: NovelReaderTheme): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(theme = moon))
}

/**
 * This stores the chosen ink entry, including the one whose color is Unspecified, which makes the
 * reader fall back to the theme text color.
 */
private fun setTextColor(viewModel: MainViewModel, settings: NovelReaderSettings, palette: NovelTextColor): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(customTextColor = palette))
}

/**
 * The size comes straight from the slider, which has already snapped it to a whole number between
 * 13 and 28.
 */
private fun setFontSize(viewModel: MainViewModel, settings: NovelReaderSettings, size: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(fontSize = size))
}

/**
 * This replaces only the font family. The font size and line height are kept.
 */
private fun setFontFamily(viewModel: MainViewModel, settings: NovelReaderSettings, serif: NovelFontFamily): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(fontFamily = serif))
}

/**
 * The value is one of the three preset multipliers, 1.4, 1.75 or 2.1. It is multiplied by the font
 * size wherever text is laid out.
 */
private fun setLineHeight(viewModel: MainViewModel, settings: NovelReaderSettings, lineHeight: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(lineHeight = lineHeight))
}

/**
 * This flips between the lazy list and the pager. Each mode keeps its own remembered position.
 */
private fun setContinuousScroll(viewModel: MainViewModel, settings: NovelReaderSettings, on: Boolean): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(isContinuousScroll = on))
}

/**
 * Only a flag is stored. The four-space prefix is added each time a paragraph is drawn.
 */
private fun setIndentParagraphs(viewModel: MainViewModel, settings: NovelReaderSettings, on: Boolean): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(indentParagraphs = on))
}

/**
 * The level comes from the slider, from 0.3 to 1.0. The reader turns it into the dimmer overlay
 * alpha.
 */
private fun setBrightness(viewModel: MainViewModel, settings: NovelReaderSettings, level: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(brightness = level))
}

/**
 * Returns the task list the state currently holds. When this runs during composition, that read
 * subscribes the caller to later updates.
 */
private fun downloadedUrls(state: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> {
    return state.value
}

/**
 * Returns the progress the state currently holds, between 0 and 1 when it comes from the reader's
 * derived progress.
 */
private fun readProgress(state: State<Float>): Float {
    return state.value
}
