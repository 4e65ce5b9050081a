/*
 * Builds loading skeletons out of ShimmerBox, a clipped block filled with a diagonal light band
 * that sweeps across it forever. The row skeletons put a shimmering title bar above a fixed number
 * of placeholder cards in a LazyRow that cannot be scrolled. The hero and episode-grid skeletons
 * arrange ShimmerBoxes directly to match the sizes of the screens they stand for.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.ui.theme.ottPillShape

/** A placeholder block with a light band sweeping across it while content loads. */
@Composable
fun ShimmerBox(modifier: Modifier, shape: Shape) {
    // Each ShimmerBox owns its own infinite transition, so several boxes on screen animate
    // separately.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // x moves linearly from -400 to 1200 in 1200 ms and then jumps back, so the sweep restarts
    // instead of reversing.
    val x by transition.animateFloat(
        initialValue = -400f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_x"
    )
    // The gradient runs from (x, 0) to (x + 400, 400) in pixels, giving a diagonal band 400 px
    // across. At x = -400 the band lies left of the box, and at x = 1200 it has passed a box up to
    // 1200 px wide. The faint edge colors fill the rest of the box.
    val brush = Brush.linearGradient(
        colors = listOf(Color(0x14FFFFFF), Color(0x33FFFFFF), Color(0x14FFFFFF)),
        start = Offset(x, 0f),
        end = Offset(x + 400f, 400f)
    )
    // Clipping before the background keeps the gradient inside the given shape.
    Box(modifier = modifier.clip(shape).background(brush))
}

/** Section title bar of [titleWidth] dp followed by a row of poster placeholders. */
@Composable
fun PosterRowSkeleton(titleWidth: Int) {
    // The title bar sits above the row, both inset 18 dp from the start.
    Column {
        SkeletonTitle(titleWidth)
        // Scrolling is turned off so the placeholders stay put while content loads.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            userScrollEnabled = false
        ) {
            // Six poster placeholders, 14 dp apart.
            items(6, itemContent = `ComposableSingletons$ShimmerKt`.posterCardPlaceholder)
        }
    }
}

@Composable
fun Top10RowSkeleton() {
    Column {
        SkeletonTitle(130)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            userScrollEnabled = false
        ) {
            // Four ranked-card placeholders at the same 8 dp spacing as OttTop10Row.
            items(4, itemContent = `ComposableSingletons$ShimmerKt`.rankedCardPlaceholder)
        }
    }
}

@Composable
fun ContinueWatchingSkeleton() {
    Column {
        SkeletonTitle(160)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = false
        ) {
            // Three continue-watching placeholders at the same 12 dp spacing as
            // OttUnifiedContinueWatchingRow.
            items(3, itemContent = `ComposableSingletons$ShimmerKt`.continueWatchingCardPlaceholder)
        }
    }
}

/** Stands for OttHeroBanner: the 560 dp backdrop with the title and the play pill near its bottom. */
@Composable
fun HeroBannerSkeleton() {
    // The box and its shimmer both take the full width at 560 dp tall. A 0 dp corner shape keeps
    // the backdrop square-edged.
    Box(modifier = Modifier.fillMaxWidth().height(560.dp)) {
        ShimmerBox(modifier = Modifier.fillMaxWidth().height(560.dp), shape = RoundedCornerShape(0.dp))
        // The title block and play-pill block are centered 40 dp above the bottom of the backdrop,
        // with 16 dp between them.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShimmerBox(modifier = Modifier.size(width = 180.dp, height = 32.dp), shape = RoundedCornerShape(8.dp))
            Spacer(modifier = Modifier.height(16.dp))
            ShimmerBox(modifier = Modifier.size(width = 130.dp, height = 38.dp), shape = ottPillShape)
        }
    }
}

/** Two rows of two wide episode-thumbnail placeholders. */
@Composable
fun EpisodeGridSkeleton() {
    // Two rows of two, with 10 dp gaps both between rows and between cells.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(2) {
                    // Weight 1f splits each row's width evenly between its two cells, and the 16:9
                    // ratio then sets each cell's height.
                    ShimmerBox(
                        modifier = Modifier.weight(1f).aspectRatio(16f / 9f),
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        }
    }
}

/**
 * padding comes before size, so the 18 dp start and 12 dp bottom are added outside the width × 20
 * dp bar rather than taken from it.
 */
@Composable
private fun SkeletonTitle(width: Int) {
    ShimmerBox(
        modifier = Modifier.padding(start = 18.dp, bottom = 12.dp).size(width = width.dp, height = 20.dp),
        shape = RoundedCornerShape(4.dp)
    )
}
