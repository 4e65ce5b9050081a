/*
 * Holds ready-made composable lambdas that draw the small icons and the thin divider for a
 * watchlist screen. Each one is stored once as a field, so the same lambda instance is reused
 * wherever a caller passes it as a slot argument. None of them takes parameters or handles input,
 * so any click behaviour must come from the composable that wraps them. The icons come from the
 * Material default set, sized between 15 and 20 dp. Most are tinted white, and theme colours are
 * used for the divider and the history-removal icons.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkRemove
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted

class ComposableSingletons {
    object WatchlistScreenKt {
        /**
         * Back arrow at 20 dp; the contentDescription string is what screen readers announce for
         * it.
         */
        public val backIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
        }
        /**
         * An empty box with a 1 dp height and a background, so the fill alone draws the line,
         * spanning whatever width the parent allows.
         */
        public val divider: @Composable () -> Unit = @Composable() {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(ottSurfaceBorder)
            )
        }
        /**
         * White bookmark-removal icon at 16 dp; removeBookmarkRedIcon uses the same vector at 15
         * dp with a fixed ARGB tint.
         */
        public val removeBookmarkIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.BookmarkRemove, contentDescription = "Remove", modifier = Modifier.size(16.dp), tint = Color.White)
        }
        public val closeIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp), tint = Color.White)
        }
        /**
         * Both episode-stepper icons use 18 dp and differ only in vector and label.
         */
        public val decreaseEpisodeIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.Remove, contentDescription = "Decrease Episode", modifier = Modifier.size(18.dp), tint = Color.White)
        }
        public val increaseEpisodeIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.Add, contentDescription = "Increase Episode", modifier = Modifier.size(18.dp), tint = Color.White)
        }
        /**
         * Drawn with the muted theme colour rather than white; removeFromHistoryIcon2 and
         * removeFromHistoryIcon3 repeat this vector, size, tint and label as separate instances.
         */
        public val removeFromHistoryIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "Remove from history", modifier = Modifier.size(20.dp), tint = ottTextMuted)
        }
        /**
         * Smallest size in the set at 15 dp, announced as "Search Manga".
         */
        public val searchIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.Search, contentDescription = "Search Manga", modifier = Modifier.size(15.dp), tint = Color.White)
        }
        /**
         * The tint is a hard-coded colour literal instead of a theme value, so theme changes do
         * not affect it.
         */
        public val removeBookmarkRedIcon: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.BookmarkRemove, contentDescription = "Remove", modifier = Modifier.size(15.dp), tint = Color(0xFFFF6B6B))
        }
        public val removeFromHistoryIcon2: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "Remove from history", modifier = Modifier.size(20.dp), tint = ottTextMuted)
        }
        public val removeFromHistoryIcon3: @Composable () -> Unit = @Composable() {
            Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "Remove from history", modifier = Modifier.size(20.dp), tint = ottTextMuted)
        }
    }
}
