/*
 * Draws one rarity filter chip in a lazy list, looked up by index in items, where a null entry
 * stands for the unfiltered choice. The chip compares its rarity with the value read from
 * selectedRarityState to choose its styling. Its click handler is built from the rarity and that
 * same state.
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
import com.ixnonex.aniverse.data.decorations.DecorationRarity
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * This class does not implement a function type; its operator invoke lets callers use an instance
 * like a lambda that takes scope and index.
 */
internal class RarityChipItem(
    private val items: List<DecorationRarity?>,
    private val selectedRarityState: MutableState<DecorationRarity?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val rarity = items[index]
        // Nullable equality: when the state holds null, the null entry compares equal, so the "All
        // Rarities" chip shows as selected.
        val isSelected = selectedRarityOf(selectedRarityState) == rarity
        // A null rarity falls back to a fixed label and a white accent; a non-null rarity uses its
        // own label and color.
        val chipLabel = rarity?.label ?: "All Rarities"
        val accentColor = rarity?.color ?: Color.White
        // One accent color drives the 22% fill, the border and the selected text, and
        // remember(rarity) reuses one click action while the rarity stays the same.
        Box(
                    modifier = Modifier.clip(RoundedCornerShape(20.dp))
                                .background(if (isSelected) accentColor.copy(alpha = 0.22f) else ottSurface)
                                .border(1.dp, if (isSelected) accentColor else ottSurfaceBorder, RoundedCornerShape(20.dp))
                                .clickable(onClick = remember(rarity) { SelectRarityAction(rarity, selectedRarityState) })
                                .padding(horizontal = 11.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                            text = chipLabel,
                            color = if (isSelected) accentColor else ottTextSecondary,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        )
                }
    }
}
