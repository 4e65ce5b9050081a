/*
 * Draws one quality choice as a rounded, bordered tile whose look depends on whether its id
 * matches a shared selection state. The caller owns that MutableState, so a tap writes to it and
 * recomposes every tile that reads it, which moves the highlight. The function extends
 * LazyItemScope, so it is called from inside a lazy list item block.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurfaceElevated
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

// Selectable tile for one quality option; tapping it stores the option's id as the selection.
@Composable
internal fun LazyItemScope.QualityOptionContent(opt: QualityOption, selectedQuality: MutableState<String>) {
    // Selection is decided by id equality alone, so any options sharing an id highlight together.
    val isSelected = selectedQuality.value == opt.id
    // The clip comes before the background and border so the fill stays inside the rounded shape.
    // The clickable comes before the padding, so the padded area also responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) ottPrimary.copy(alpha = 0.2f) else ottSurfaceElevated)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = if (isSelected) ottPrimary else Color(0x22FFFFFF),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { selectedQuality.value = opt.id }
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = opt.label,
                color = if (isSelected) Color.White else ottTextSecondary,
                fontSize = 13.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
            // The second line shows the approximate size text, in the primary color when the tile
            // is selected.
            Text(
                text = opt.approxSize,
                color = if (isSelected) ottPrimary else Color(0x66FFFFFF),
                fontSize = 10.5.sp
            )
        }
    }
}
