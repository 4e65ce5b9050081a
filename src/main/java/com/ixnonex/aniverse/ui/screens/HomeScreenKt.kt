/*
 * Holds fixed composable lambdas for a home screen: loading skeletons for its list sections, the
 * content of a retry button, the explore section's header and a spinner for the explore area. Each
 * lambda is stored once in an object, so every caller gets the same instance instead of a new
 * lambda on each recomposition. Most values take a LazyItemScope receiver, so they can be passed
 * directly as lazy list item content.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixnonex.aniverse.ui.animation.staggeredEntrance
import com.ixnonex.aniverse.ui.components.ContinueWatchingSkeleton
import com.ixnonex.aniverse.ui.components.HeroBannerSkeleton
import com.ixnonex.aniverse.ui.components.OttSectionHeader
import com.ixnonex.aniverse.ui.components.PosterRowSkeleton
import com.ixnonex.aniverse.ui.components.Top10RowSkeleton
import com.ixnonex.aniverse.ui.theme.ottPrimary

object `ComposableSingletons$HomeScreenKt` {
    internal val heroBannerSkeleton: @Composable (LazyItemScope.() -> Unit) = { HeroBannerSkeleton() }
    internal val continueWatchingSkeleton: @Composable (LazyItemScope.() -> Unit) = { ContinueWatchingSkeleton() }
    /**
     * The wide and narrow poster row skeletons differ only in the integer passed to
     * PosterRowSkeleton: 140 here and 120 below.
     */
    internal val posterRowSkeletonWideTitle: @Composable (LazyItemScope.() -> Unit) = { PosterRowSkeleton(140) }
    internal val top10RowSkeleton: @Composable (LazyItemScope.() -> Unit) = { Top10RowSkeleton() }
    internal val posterRowSkeletonNarrowTitle: @Composable (LazyItemScope.() -> Unit) = { PosterRowSkeleton(120) }
    /**
     * The RowScope receiver places the icon, a 6 dp spacer and the label side by side in a row
     * slot. The icon has a null content description, so accessibility services read only the
     * "Retry" text.
     */
    internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Retry", color = Color.Black, fontWeight = FontWeight.Bold)
    }
    /**
     * The header sits 10 dp below the previous item and passes 11 to staggeredEntrance.
     */
    internal val exploreHeader: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .padding(top = 10.dp)
                .staggeredEntrance(11),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OttSectionHeader("Discover & Explore", "Infinite catalog continuously updating for you")
        }
    }
    /**
     * Filling the width lets the Box center the 28 dp spinner horizontally, and the 28 dp padding
     * gives it space above and below.
     */
    internal val exploreLoadingSpinner: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(28.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = ottPrimary,
                strokeWidth = 3.dp
            )
        }
    }
}
