/*
 * Shows a 16 dp bookmark icon whose shape and tint reflect whether the chapter is bookmarked.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ChapterBookmarkIcon(
    isChBookmarked: Boolean
) {
    // A bookmarked chapter gets the filled icon in opaque light blue, and an unbookmarked one gets
    // the outline in translucent white.
    val bmIcon = if (isChBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder
    val iconColor = if (isChBookmarked) Color(0xFF38BDF8) else Color(0x66FFFFFF)

    Icon(
        imageVector = bmIcon,
        contentDescription = "Bookmark Chapter",
        modifier = Modifier.size(16.dp),
        tint = iconColor
    )
}
