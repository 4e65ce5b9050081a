/*
 * Draws a 16 dp download-done icon whose label and tint follow the downloaded flag: gold and
 * "Downloaded" when set, faint translucent white and "Download" otherwise.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.ui.theme.ottAccentGold

internal class DownloadIcon(
    private val isDownloaded: Boolean
) {
    @Composable
    operator fun invoke() {
        // Both states use the same glyph, so only the tint and the content description tell them
        // apart.
        Icon(
            Icons.Default.DownloadDone,
            contentDescription =  if (isDownloaded) "Downloaded" else "Download",
            modifier = Modifier.size(16.dp),
            tint =  if (isDownloaded) ottAccentGold else Color(0x55FFFFFF)
        )
    }
}
