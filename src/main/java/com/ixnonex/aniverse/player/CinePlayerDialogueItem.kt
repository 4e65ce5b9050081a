/*
 * Renders one cue row of the dialogue panel, driven entirely by its parameters. The row highlights
 * itself when its cue's original index matches activeCueIndex. It seeks playback to the cue's
 * start when tapped. Its Sync button reports how far the current playback position is from that
 * cue's start.
 */
package com.ixnonex.aniverse.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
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

import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.subtitles.TranslationService
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Single row inside the dialogue panel. Tapping the row seeks the player
 * to the cue; it shows:
 *
 *  1. a timestamp pill on the left,
 *  2. the cue text (translated when a cached translation exists),
 *  3. a small "Sync" button on the right that fires the
 *     [onSubSyncChange] callback for the cue at the current playback position.
 *
 * Active row gets a thicker border + brand-tinted background so the
 * user can spot it at a glance as the player advances through the cues.
 */
@Composable
internal fun CinePlayerDialogueItem(
    items: List<Pair<Int, SubtitleCue>>,
    index: Int,
    activeCueIndex: Int,
    onSeekTo: (Long) -> Unit,
    onSubSyncChange: (Long) -> Unit,
    translationTargetLangCode: String?,
    currentPositionMs: Long
) {
    // items pairs each cue with its index in the full cue list, while index is the position in
    // this displayed list; index must be in range or the lookup throws.
    val (originalIndex, cue) = items[index]
    // Comparing the original index rather than the display index keeps the highlight correct even
    // when items is a filtered or reordered subset.
    val isActive = originalIndex == activeCueIndex

    // Current dialogue row visual treatment.
    val rowBg = if (isActive) Color(0x33E50914) else Color(0x10FFFFFF)
    val rowBorder = if (isActive) Color(0xFFE50914) else Color(0x16FFFFFF)

    // Tapping anywhere on the row seeks playback to the cue.
    val onRowClick = remember(onSeekTo, cue) { { onSeekTo(cue.startMs) } }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(rowBg)
            .border(width = if (isActive) 1.5.dp else 0.5.dp, color = rowBorder, shape = RoundedCornerShape(8.dp))
            .clickable(onClick = onRowClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Timestamp pill showing the cue's start time, filled solid only on the active row.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(if (isActive) Color(0xFFE50914) else Color(0x22FFFFFF))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = formatTime(cue.startMs),
                color = if (isActive) Color.White else ottTextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Only the translation cache is read here, so a cache miss or a null target language falls
        // back to the cue's original text; the lookup repeats on every recomposition.
        val translatedText = if (translationTargetLangCode != null) {
            TranslationService.getCached(cue.text, translationTargetLangCode) ?: cue.text
        } else {
            cue.text
        }

        // weight(1f) gives the text all remaining width, which pushes the Sync button to the right
        // edge.
        Text(
            text = translatedText,
            color = if (isActive) Color.White else Color(0xDDFFFFFF),
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )

        // The callback receives playback position minus cue start, e.g. position 12500 ms on a cue
        // starting at 10000 ms gives 2500, and a position before the cue gives a negative value;
        // keying on currentPositionMs rebuilds the lambda as playback advances.
        val onSyncClick = remember(currentPositionMs, cue, onSubSyncChange) {
            { onSubSyncChange(currentPositionMs - cue.startMs) }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (isActive) Color(0x44E50914) else Color(0x18FFFFFF))
                .border(0.5.dp, if (isActive) Color(0xFFE50914) else Color(0x25FFFFFF), RoundedCornerShape(6.dp))
                .clickable(onClick = onSyncClick)
                .padding(horizontal = 6.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon tint follows the active state while the label beside it stays white.
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Sync",
                    modifier = Modifier.size(11.dp),
                    tint = if (isActive) Color.White else ottPrimary
                )
                Text("Sync", color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
