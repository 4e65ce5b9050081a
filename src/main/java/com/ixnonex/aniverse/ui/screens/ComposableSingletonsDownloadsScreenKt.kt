/*
 * Supplies fixed Compose icon and button-content lambdas for the downloads UI as vals on one
 * object, so each lambda is built once and the same instance is handed to every caller. None reads
 * outside state: each draws a Material icon with a set size, tint and content description. The two
 * RowScope lambdas also lay out an icon, spacer and label inside a button row. Nothing is mutable,
 * and no call order is needed.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable lambdas used by the downloads screen.
internal object `ComposableSingletons$DownloadsScreenKt` {

    /**
     * White back arrow at 18.dp; the "Back" description is what accessibility services read for
     * this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            "Back",
            Modifier.size(18.dp),
            Color.White
        )
    }

    /**
     * No size is passed, so Icon uses its default size. The red 0xFFFF6B6B tint is shared by every
     * delete icon in this object.
     */
    internal val deleteAnimeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            tint = Color(0xFFFF6B6B)
        )
    }

    // Content of the "Play" button
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            null,
            Modifier.size(16.dp),
            Color.Black
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Play",
            color = Color.Black,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Sized at 18.dp, larger than the 16.dp episode and manga chapter delete icons.
     */
    internal val deleteNovelChapterIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            Modifier.size(18.dp),
            Color(0xFFFF6B6B)
        )
    }

    /**
     * Draws the same as deleteAnimeIcon and deleteNovelIcon, with the default size, but each is
     * its own instance.
     */
    internal val deleteMangaIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            tint = Color(0xFFFF6B6B)
        )
    }

    /**
     * Sized at 16.dp for a smaller row.
     */
    internal val deleteEpisodeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            Modifier.size(16.dp),
            Color(0xFFFF6B6B)
        )
    }

    /**
     * Default-size red delete icon, like deleteMangaIcon.
     */
    internal val deleteNovelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            tint = Color(0xFFFF6B6B)
        )
    }

    /**
     * Matches deleteEpisodeIcon at 16.dp.
     */
    internal val deleteMangaChapterIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            "Delete",
            Modifier.size(16.dp),
            Color(0xFFFF6B6B)
        )
    }

    /**
     * copy(alpha = 0.7f) keeps white's RGB and lowers only the opacity, so the close icon looks
     * dimmed.
     */
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Cancel",
            Modifier.size(16.dp),
            Color.White.copy(alpha = 0.7f)
        )
    }

    /**
     * Draws the same as cancelIcon; only the "Dismiss" content description differs, which changes
     * what screen readers announce.
     */
    internal val dismissIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Dismiss",
            Modifier.size(16.dp),
            Color.White.copy(alpha = 0.7f)
        )
    }

    // Content of the "Try Another Server" button
    internal val tryAnotherServerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            null,
            Modifier.size(14.dp),
            Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Try Another Server",
            color = Color.White,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
