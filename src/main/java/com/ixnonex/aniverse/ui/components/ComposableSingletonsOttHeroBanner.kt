/*
 * Defines one row-scoped composable lambda that lays out a play icon, a 4.dp gap and a bold black
 * "Watch Now" label, left to right, for a button's content; it is stored once as an object field.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by OttHeroBanner.
object `ComposableSingletons$OttHeroBannerKt` {
    /**
     * contentDescription is null because the label beside the icon already names the action;
     * maxLines = 1 keeps the 12.5.sp label on a single line.
     */
    internal val watchNowButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.Black) ; Spacer(modifier = Modifier.width(4.dp)) ; Text(text = "Watch Now", color = Color.Black, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}
