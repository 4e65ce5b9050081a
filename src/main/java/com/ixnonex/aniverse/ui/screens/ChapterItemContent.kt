/*
 * Draws one tappable row for a chapter in a lazy list. The row is picked by index from the chapter
 * list. It is highlighted when its slug equals chapterSlug. A tap sets showChapterDrawer to false
 * and then passes the chapter's slug to onSelectChapter. The caller owns the selection and the
 * drawer state; the row only reads the selection and writes the drawer flag.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.novel.NovelChapter

@Composable
fun LazyItemScope.ChapterItemContent(
        items: List<NovelChapter>,
        chapterSlug: String,
        onSelectChapter: (String) -> Unit,
        showChapterDrawer: MutableState<Boolean>,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val chapter = items[index]
        // Selection depends only on slug equality, so every chapter whose slug equals chapterSlug
        // is drawn as selected.
        val isSelected = chapter.slug == chapterSlug

        // The clip comes before the background and clickable, so the fill and the touch feedback
        // follow the rounded corners. The padding comes after clickable, so the whole row, padding
        // included, responds to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(if (isSelected) 0x25E50914 else 0x0EFFFFFF))
                .border(
                    1.dp,
                    if (isSelected) Color(0x70E50914) else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .clickable {
                    // Tapping the chapter that is already selected still closes the drawer and
                    // reports the same slug again.
                    showChapterDrawer.value = false
                    onSelectChapter(chapter.slug)
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long titles are cut to one line with an ellipsis. Selected titles also switch to
            // bold and a different color.
            Text(
                chapter.title,
                color = if (isSelected) Color(0xFFFF8A8A) else Color.White,
                fontSize = 12.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
