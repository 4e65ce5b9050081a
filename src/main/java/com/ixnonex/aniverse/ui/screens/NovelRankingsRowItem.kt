/*
 * Draws one ranking entry as a fixed-width Row, aligned at the bottom, holding a large faint rank
 * number followed by the novel's NovelCard. The whole Row and the card each forward the novel's
 * slug to onNovelClick, through two separately remembered handler objects. The index i decides
 * both the displayed rank and the rank-10 styling.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.clickable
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

import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.ui.components.NovelCard

class NovelRankingsRowItem(
    private val items: List<NovelItem>,
    private val onNovelClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val novel = items[i]
        // Rank 10 has two digits, so it gets a wider, tighter-spaced number.
        val isTen = i == 9
        Row(
            modifier = Modifier
                .width(if (isTen) 220.dp else 185.dp)
                .clickable(onClick = remember(onNovelClick, novel) { NovelRankingsRowClick(onNovelClick, novel) }),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = "${i + 1}",
                modifier = Modifier.padding(bottom = 6.dp).width(if (isTen) 76.dp else 46.dp),
                color = Color(0x38FFFFFF),
                fontSize = if (isTen) 68.sp else 74.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = if (isTen) (-2).sp else 0.sp,
                textAlign = TextAlign.Center,
            )
            // The card gets its own handler that also forwards the slug.
            NovelCard(novel, remember(onNovelClick, novel) { NovelRankingsRowSecondClick(onNovelClick, novel) })
        }
    }
}
