/*
 * Renders one novel-history card for a lazy list slot. It looks up the item by index, shows a
 * fixed-size cropped cover with an optional last-chapter badge, and puts the title below it. A
 * click anywhere on the card passes that item to the supplied callback. The index is read straight
 * from the items list, so the list and the index must come from the same source.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.novel.NovelHistoryItem

internal class NovelHistoryItemContent(
    private val items: List<NovelHistoryItem>,
    private val onNovelClick: (NovelHistoryItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing directly throws for an index outside items, so the caller must pass indices
        // from this same list.
        val item = items[index]
        // The column width matches the cover width, so a long title is cut with an ellipsis at the
        // cover edge instead of widening the card.
        Column(
            modifier = Modifier
                .width(115.dp)
                .clickable { onNovelClick(item) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The translucent background shows while the cover loads or when there is no cover,
            // and the clip also rounds the image corners.
            Box(
                modifier = Modifier
                    .width(115.dp)
                    .height(160.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x22FFFFFF))
            ) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The badge appears only when either chapter field has non-whitespace text. For
                // example, a blank title with the slug "ch-12" still shows a badge reading
                // "ch-12".
                if (item.lastChapterTitle.isNotBlank() || item.lastChapterSlug.isNotBlank()) {
                    // The padding before the background moves the badge in from the cover corner,
                    // and the padding after it adds space around the text.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xDD000000))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = item.lastChapterTitle.ifBlank { item.lastChapterSlug },
                            color = Color(0xFFE2E8F0),
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = item.title,
                color = Color(0xFFE2E8F0),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
