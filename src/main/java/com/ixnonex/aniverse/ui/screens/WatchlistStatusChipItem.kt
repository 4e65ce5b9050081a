/*
 * Draws one watchlist status filter chip for a lazy row index. It reads the status at that index,
 * its count from the view model, and whether it equals the shared selected filter. Tapping the
 * chip writes that status into the shared state, and each chip reading that state redraws against
 * the new selection. A count badge follows the label unless the count is zero and the status is
 * not ALL.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.WatchlistStatus
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

class WatchlistStatusChipItem(private val items: List<WatchlistStatus>, private val vm: MainViewModel, private val selectedFilter: MutableState<WatchlistStatus?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val status = items[i]
        // Fetched on every recomposition of this chip, and whatever the view model returns is
        // shown as-is in the badge.
        val count = vm.getWatchlistCount(status)
        // Equality against the shared state; a null selection leaves every chip unselected,
        // because no status is null.
        val isSelected = selectedFilter.value == status

        // Selected and unselected chips use different gradient pairs for the fill and, below, for
        // the border.
        val chipBg = if (isSelected) {
            Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x28FFFFFF)))
        } else {
            Brush.verticalGradient(listOf(Color(0x18FFFFFF), Color(0x0AFFFFFF)))
        }
        val chipBorder = if (isSelected) {
            Brush.verticalGradient(listOf(Color(0x95FFFFFF), Color(0x40FFFFFF)))
        } else {
            Brush.verticalGradient(listOf(Color(0x28FFFFFF), Color(0x0CFFFFFF)))
        }

        // Clip comes before background and border so both follow the pill shape, and padding comes
        // after clickable so the whole padded chip is the tap target.
        Row (Modifier.clip(ottPillShape).background(chipBg).border(1.dp, chipBorder, ottPillShape).clickable { selectedFilter.value = status }.padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(status.label, color = if (isSelected) Color.White else ottTextSecondary, fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
            // ALL keeps its badge even at zero, while other statuses with count 0 show only the
            // label; a count of 3 shows a badge reading 3.
            if (count > 0 || status == WatchlistStatus.ALL) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.clip(RoundedCornerShape(6.dp)).background(if (isSelected) Color(0x40FFFFFF) else Color(0x18FFFFFF)).padding(horizontal = 6.dp, vertical = 1.5.dp), contentAlignment = Alignment.TopStart) {
                    Text(count.toString(), color = if (isSelected) Color.White else ottTextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
