/*
 * Draws one selectable category chip in a lazy list row, taking its label from items by index and
 * highlighting it when the label matches the shared selected-category state. A click passes the
 * label and that same state holder to onBannerCategorySelected, so every chip and the handler work
 * from one holder.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

internal class BannerCategoryItemContent(
    private val items: List<String>,
    private val selectedBannerCategory: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if the index is outside the list, so the caller must pass only
        // indices below items.size.
        val cat = items[index]
        // Selection is matched on the label text, so two entries with the same text would both
        // show as selected.
        val isSelected = selectedBannerCategory.value == cat
        // Selected chips get a 25% alpha tint of the accent colour and a full-strength accent
        // border, while the others use the theme surface and border colours. Because clickable
        // comes before padding, the padded area also reacts to taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(
                    if (isSelected) Color(0xFFE11D48).copy(alpha = 0.25f)
                    else ottSurface
                )
                .border(
                    1.dp,
                    if (isSelected) Color(0xFFE11D48) else ottSurfaceBorder,
                    RoundedCornerShape(20.dp)
                )
                .clickable { onBannerCategorySelected(cat, selectedBannerCategory) }
                .padding(horizontal = 11.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center
        ) {
            // Text colour and weight follow the same isSelected flag as the background.
            Text(
                cat,
                color = if (isSelected) Color.White else ottTextSecondary,
                fontSize = 11.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
