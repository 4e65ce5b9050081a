/*
 * Draws one filter pill for a lazy list, using the label at the given index. The label is compared
 * with the shared selected-filter state to pick the pill's colors and font weight. Each of the
 * five known labels counts watchlist entries whose status matches its snake_case form, ignoring
 * case, so "On Hold" matches "ON_HOLD". Any other label counts the whole watchlist. A click runs a
 * GifCategorySelectAction built from the label and the shared state.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

class FilterItemContent(
    private val items: List<String>,
    private val watchlist: List<CloudWatchlistItem>,
    private val selectedFilterDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be within 0 until items.size, or this lookup throws.
            val filter = items[index]
            // Only an exact, case-sensitive match with the stored value marks this pill as
            // selected.
            val selected = selectedFilterDelegate.value == filter
            // Number of watchlist entries shown next to the filter label
            val countForFilter = when (filter) {
                        "Watching" -> watchlist.count { it.status.equals("watching", true) }
                        "Completed" -> watchlist.count { it.status.equals("completed", true) }
                        "On Hold" -> watchlist.count { it.status.equals("on_hold", true) }
                        "Plan to Watch" -> watchlist.count { it.status.equals("plan_to_watch", true) }
                        "Dropped" -> watchlist.count { it.status.equals("dropped", true) }
                        else -> watchlist.size
                    }
            // The action is rebuilt only when the label changes. A recomposition caused by a
            // selection change therefore reuses the same onClick instance.
            val onSelect = remember(filter) { GifCategorySelectAction(filter, selectedFilterDelegate) }
            // The clip comes before the background, so the fill takes the pill shape. The padding
            // comes after clickable, so the padded area also takes touches. A selected pill gets a
            // translucent rose fill and a solid rose border; the others get faint white ones.
            Box(
                modifier = Modifier.clip(ottPillShape).background(
                        if (selected) Color(0xFFE11D48).copy(alpha = 0.25f) else Color(0x14FFFFFF)
                    ).border(
                        1.0f.dp,
                        if (selected) Color(0xFFE11D48) else Color(0x1CFFFFFF),
                        ottPillShape
                    ).clickable(onClick = onSelect).padding(
                        horizontal = 10.0f.dp,
                        vertical = 5.0f.dp
                    ),
                contentAlignment = Alignment.Companion.TopStart,
                propagateMinConstraints = false
            ) {
                Row(
                    modifier = Modifier.Companion,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Companion.CenterVertically
                ) {
                    // The label is white and bold when selected, otherwise secondary-colored and
                    // medium weight.
                    Text(
                        text = filter,
                        fontSize = 11.5f.sp,
                        fontWeight = if (selected) FontWeight.Companion.Bold else FontWeight.Companion.Medium,
                        color = if (selected) Color.White else ottTextSecondary
                    )
                    // A zero count hides both the spacer and the number. For example, "Dropped"
                    // with no dropped entries shows only its label.
                    if (countForFilter > 0) {
                        Spacer(modifier = Modifier.Companion.width(5.0f.dp))
                        // A count of 3 is shown as "(3)".
                        androidx.compose.material3.Text(
                            text = ("($countForFilter)"),
                            modifier = Modifier.Companion,
                            color = if (selected) Color(0xFFFFD1DC) else ottTextMuted,
                            fontSize = 10.0f.sp,
                            fontWeight = FontWeight.Companion.Bold
                        )
                    }
                }
            }
    }
}
