/*
 * Renders one entry of a top-ten row as a large rank number beside a poster card for the anime at
 * the given index. The composable reads items[index], so the index must lie within the list, and
 * the rank shown is index + 1. Clicks on the card go through a remembered OttTop10ClickAction that
 * reports the anime's id.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.Anime

internal class OttTop10ItemContent(
    private val items: List<Anime>,
    private val onAnimeClick: (animeId: Int) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val anime = items[index]
        // Index 9 is the tenth entry, whose rank reads "10", so it gets a wider row (218 vs 185
        // dp), a wider rank column (80 vs 48 dp) and a smaller font (76 vs 82 sp) with negative
        // letter spacing.
        val isNinth = index == 9
        Row(
            modifier = Modifier.width(if (isNinth) 218.dp else 185.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "${index + 1}",
                modifier = Modifier.padding(bottom = 6.dp).width(if (isNinth) 80.dp else 48.dp),
                color = Color(0x26FFFFFF),
                fontSize = if (isNinth) 76.sp else 82.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = if (isNinth) (-2).sp else 0.sp,
                textAlign = TextAlign.Center
            )
            OttPosterCard(
                anime = anime,
                modifier = Modifier.width(132.dp),
                onClick = remember(onAnimeClick, anime) { OttTop10ClickAction(onAnimeClick, anime) }
            )
        }
    }
}
