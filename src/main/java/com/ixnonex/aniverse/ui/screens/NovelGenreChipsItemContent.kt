/*
 * Draws one genre pill for a lazy list. It reads the genre at the given index and checks whether
 * it equals the selected genre. A match gets a white pill and border with bold black text;
 * otherwise it gets a faint translucent fill, a lighter outline and secondary-colored medium text.
 * Tapping the pill passes that genre to the selection callback.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

internal class NovelGenreChipsItemContent(
    private val items: List<String>,
    private val selectedGenre: String?,
    private val onSelectGenre: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The list is read directly, so an index outside items throws.
        val genre = items[index]
        // A null selectedGenre matches no chip, so every pill renders unselected; duplicate genre
        // strings would both be highlighted.
        val isSelected = genre == selectedGenre
        // Clipping comes before the background so the fill follows the pill shape, and the padding
        // comes after clickable so the whole padded area responds to taps.
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(
                    if (isSelected) Color.White else Color(0x18FFFFFF),
                )
                .border(1.dp, if (isSelected) Color.White else Color(0x28FFFFFF), ottPillShape)
                .clickable { onSelectGenre(genre) }
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            // The text color and weight switch on the same isSelected flag as the pill's fill and
            // border.
            Text(
                text = genre,
                color = if (isSelected) Color.Black else ottTextSecondary,
                fontSize = 11.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
