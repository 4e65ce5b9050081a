/*
 * Builds loading skeletons for lazy lists and grids as composable lambdas stored in object vals,
 * so each lambda is created once and the same instance is reused wherever it is passed. Every
 * layout is a fixed arrangement of ShimmerBox calls, each given only a size modifier and a shape,
 * with Spacer gaps matching the spacing of the real cards. Lambdas that take an index have the
 * shape of per-item content for lazy lists or grids but ignore the index, so repeated items are
 * identical. Those with no parameter match a single item block.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottSurface

// Shared skeleton item contents for the shimmer loading placeholders.
internal object `ComposableSingletons$ShimmerKt` {
    /**
     * The card is 220dp wide and 164dp tall: a 115dp thumbnail, a 3dp strip, and a padded text
     * block of 8 + 14 + 5 + 11 + 8 = 46dp. The clip on the outer Column trims every child and the
     * background to ottCardShape.
     */
    internal val continueWatchingCardPlaceholder: @Composable LazyItemScope.(index: Int) -> Unit =
        { _ ->
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .clip(ottCardShape)
                    .background(color = Color(0x12FFFFFF)),
            ) {
                // Box draws its children in call order, so the 36dp circle sits on top of the
                // full-size block and is centered in it.
                Box(
                    modifier = Modifier.fillMaxWidth().height(115.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the top corners are rounded, so the bottom edge meets the flat strip
                    // below without a gap.
                    ShimmerBox(
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
                    )
                    ShimmerBox(modifier = Modifier.size(36.dp), shape = CircleShape)
                }
                // The zero radius gives a square-edged thin strip across the full card width,
                // directly under the thumbnail.
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    shape = RoundedCornerShape(size = 0.dp),
                )
                // The width fractions apply to the space left after the 10dp side padding. For
                // example, 220 - 20 = 200dp gives lines of 170dp and 100dp.
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                    ShimmerBox(
                        modifier = Modifier.fillMaxWidth(0.85f).height(14.dp),
                        shape = RoundedCornerShape(4.dp),
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    ShimmerBox(
                        modifier = Modifier.fillMaxWidth(0.5f).height(11.dp),
                        shape = RoundedCornerShape(4.dp),
                    )
                }
            }
        }

    /**
     * There is no clip or background here; only the boxes themselves are shaped. The column is
     * 142dp wide and 205 + 8 + 13 + 5 + 11 = 242dp tall.
     */
    internal val posterCardPlaceholder: @Composable LazyItemScope.(index: Int) -> Unit =
        { _ ->
            Column(modifier = Modifier.width(142.dp)) {
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth().height(205.dp),
                    shape = ottCardShape,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Fractions of 0.9 and 0.55 of 142dp give lines of about 128dp and 78dp, a longer
                // title over a shorter subtitle.
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth(0.9f).height(13.dp),
                    shape = RoundedCornerShape(4.dp),
                )
                Spacer(modifier = Modifier.height(5.dp))
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth(0.55f).height(11.dp),
                    shape = RoundedCornerShape(4.dp),
                )
            }
        }

    /**
     * Alignment.Bottom lines up the bottoms of the 72dp slot and the 200dp card, so the small
     * block rests at the card's lower edge rather than its top.
     */
    internal val rankedCardPlaceholder: @Composable LazyItemScope.(index: Int) -> Unit =
        { _ ->
            Row(
                modifier = Modifier.width(185.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The padding comes after width and height, so it is taken from inside the 72dp.
                // That leaves a 66dp area that ends 6dp above the card's bottom.
                ShimmerBox(
                    modifier = Modifier.width(48.dp).height(72.dp).padding(bottom = 6.dp),
                    shape = RoundedCornerShape(8.dp),
                )
                // Total width is 48 + 5 + 132 = 185dp, matching the 185dp row width of the Top 10
                // item it stands for, so the card keeps its full width.
                Spacer(modifier = Modifier.width(5.dp))
                ShimmerBox(
                    modifier = Modifier.width(132.dp).height(200.dp),
                    shape = ottCardShape,
                )
            }
        }

    /**
     * This placeholder sets no width of its own, so fillMaxWidth takes the grid cell's width. Its
     * height is 215 + 8 + 14 + 5 + 12 = 254dp, and the text lines are 85% and 45% of the cell.
     */
    internal val gridCardPlaceholder: @Composable LazyGridItemScope.(index: Int) -> Unit =
        { _ ->
            Column {
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth().height(215.dp),
                    shape = ottCardShape,
                )
                Spacer(modifier = Modifier.height(8.dp))
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth(0.85f).height(14.dp),
                    shape = RoundedCornerShape(4.dp),
                )
                Spacer(modifier = Modifier.height(5.dp))
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth(0.45f).height(12.dp),
                    shape = RoundedCornerShape(4.dp),
                )
            }
        }

    /**
     * Stands in for a whole item with a single 140dp block across the full width; the index is
     * ignored, as in the other placeholders.
     */
    internal val fullWidthBlockPlaceholder: @Composable LazyItemScope.(index: Int) -> Unit =
        { _ ->
            ShimmerBox(
                modifier = Modifier.fillMaxWidth().height(140.dp),
                shape = RoundedCornerShape(14.dp),
            )
        }

    /**
     * The row is 95 + 10 + 10 = 115dp tall. Clip and background come before padding, so the
     * surface covers the padded area as well.
     */
    internal val listRowPlaceholder: @Composable LazyItemScope.(index: Int) -> Unit =
        { _ ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(ottCardShape)
                    .background(color = ottSurface)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShimmerBox(
                    modifier = Modifier.size(width = 70.dp, height = 95.dp),
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(modifier = Modifier.width(14.dp))
                // weight(1f) gives the text column whatever width remains after 10 + 70 + 14 + 10
                // = 104dp of fixed width. The fractions below are taken of that remainder.
                Column(modifier = Modifier.weight(1f)) {
                    // The text stack is 16 + 8 + 14 + 8 + 12 = 58dp tall, and CenterVertically
                    // centers it against the 95dp image.
                    ShimmerBox(
                        modifier = Modifier.fillMaxWidth(0.7f).height(16.dp),
                        shape = RoundedCornerShape(4.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    ShimmerBox(
                        modifier = Modifier.fillMaxWidth(0.4f).height(14.dp),
                        shape = RoundedCornerShape(4.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    ShimmerBox(
                        modifier = Modifier.fillMaxWidth(0.55f).height(12.dp),
                        shape = RoundedCornerShape(4.dp),
                    )
                }
            }
        }

    /**
     * This lambda has no index and draws one 340dp full-width block.
     */
    internal val headerBannerPlaceholder: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.fillMaxWidth().height(340.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The zero-radius shape keeps the corners square, so the block meets the sides of
                // the list without rounding.
                ShimmerBox(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(size = 0.dp))
            }
        }

    /**
     * Draws a title bar, a row of three pills and three text lines, all inset 18dp on both sides.
     */
    internal val titleTagsAndTextPlaceholder: @Composable LazyItemScope.() -> Unit =
        {
            Column(modifier = Modifier.padding(horizontal = 18.dp)) {
                ShimmerBox(
                    modifier = Modifier.fillMaxWidth(0.75f).height(28.dp),
                    shape = RoundedCornerShape(6.dp),
                )
                Spacer(modifier = Modifier.height(10.dp))
                // spacedBy adds 8dp only between the pills, so the row is 60 + 8 + 75 + 8 + 65 =
                // 216dp wide.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ShimmerBox(
                        modifier = Modifier.size(width = 60.dp, height = 24.dp),
                        shape = ottPillShape,
                    )
                    ShimmerBox(
                        modifier = Modifier.size(width = 75.dp, height = 24.dp),
                        shape = ottPillShape,
                    )
                    ShimmerBox(
                        modifier = Modifier.size(width = 65.dp, height = 24.dp),
                        shape = ottPillShape,
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                ShimmerBox(modifier = Modifier.fillMaxWidth().height(16.dp), shape = RoundedCornerShape(4.dp))
                Spacer(modifier = Modifier.height(6.dp))
                ShimmerBox(modifier = Modifier.fillMaxWidth().height(16.dp), shape = RoundedCornerShape(4.dp))
                Spacer(modifier = Modifier.height(6.dp))
                // The last line is shorter, at 60% of the width, so the three lines read as a
                // paragraph ending mid-line.
                ShimmerBox(modifier = Modifier.fillMaxWidth(0.6f).height(16.dp), shape = RoundedCornerShape(4.dp))
            }
        }

    /**
     * Uses the same 18dp inset as the title block, so both skeletons start at the same left edge
     * when placed one above the other.
     */
    internal val episodeSectionPlaceholder: @Composable LazyItemScope.() -> Unit =
        {
            Column(modifier = Modifier.padding(horizontal = 18.dp)) {
                ShimmerBox(
                    modifier = Modifier.size(width = 100.dp, height = 20.dp),
                    shape = RoundedCornerShape(4.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // EpisodeGridSkeleton is called inside the padded Column, so it inherits the 18dp
                // side inset and sits 12dp below the 100dp header bar.
                EpisodeGridSkeleton()
            }
        }
}
