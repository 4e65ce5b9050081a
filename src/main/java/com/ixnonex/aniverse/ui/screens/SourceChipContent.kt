/*
 * Draws one tappable pill-shaped chip for a novel source, chosen by index from the array given at
 * construction. The chip compares that source with the active source to pick its fill, border,
 * text and icon styling. Tapping the chip passes the source to the selection callback.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.novel.NovelSource
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary

internal class SourceChipContent(
    private val items: Array<NovelSource>,
    private val activeSource: NovelSource,
    private val onSourceSelect: (NovelSource) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie in 0 until items.size, or the array access throws.
        val source = items[index]
        // Uses == here, so the match follows NovelSource's equals rather than object identity.
        val isActive = source == activeSource
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(if (isActive) ottPrimary else Color(0x16FFFFFF))
                .border(1.dp, if (isActive) ottPrimary else Color(0x28FFFFFF), ottPillShape)
                .clickable(onClick = remember(onSourceSelect, source) { { onSourceSelect(source) } })
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The star appears only for light-novel-focused sources. Its null content
                // description leaves it unannounced to accessibility services.
                if (source.isLightNovelFocused) {
                    Icon(
                        Icons.Default.Star,
                        null,
                        modifier = Modifier.size(13.dp),
                        tint = if (isActive) Color.Black else ottAccentGold
                    )
                }
                // Text color and weight switch on isActive: black and heaviest weight when active,
                // white and semibold otherwise.
                Text(
                    text = source.displayName,
                    color = if (isActive) Color.Black else Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = if (isActive) FontWeight.Black else FontWeight.SemiBold
                )
            }
        }
    }
}
