/*
 * Renders one volume chip in a lazy list. The item at the given index is taken as a volume name
 * and compared with the shared selected-volume state. A selected chip is a white pill with bold
 * black text, and any other chip is faint with white text. Clicking hands off to
 * VolumeSelectClick, which writes that shared state, so chips that read it recompose with the new
 * selection.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NestedVolumeItemContent(
    private val items: List<Any?>,
    private val selectedVolumeState: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every item must be a String: any other element, null included, makes this cast throw,
        // and an index outside the list throws as well.
        val vol = items[index] as String
        val isSelected = selectedVolumeState.value == vol
        // The handler is remembered with the selection and the name as keys. When either changes,
        // a new handler captures the current isSelected, which decides whether the click selects
        // or clears.
        val onClick = remember(isSelected, vol) {
            VolumeSelectClick(isSelected, vol, selectedVolumeState)
        }
        // Both the background and the border change with selection, so the chip outline stays
        // visible against the list in either state.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) Color.White else Color(0x14FFFFFF))
                .border(
                    width = 1.dp,
                    color = if (isSelected) Color.White else Color(0x22FFFFFF),
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                vol,
                color = if (isSelected) Color.Black else Color.White,
                fontSize = 11.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
