/*
 * Draws a 16 dp download-done icon whose label and tint are set by a download flag fixed at
 * construction. Calling the instance puts the icon into the current composition.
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

internal class DownloadedIcon(private val isDownloaded: Boolean) {
    @Composable
    operator fun invoke() {
        val iconDesc: String = if (isDownloaded) "Downloaded" else "Download"
        // Undownloaded items get white with alpha 0x55, about one third opaque, so the icon looks
        // dimmed.
        val iconTint: Color = if (isDownloaded) Color.White else Color(0x55FFFFFF)
        Icon(
                imageVector = Icons.Filled.DownloadDone,
                contentDescription = iconDesc,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
        )
    }
}
