/*
 * Draws one selectable pill for a lazy list of font choices, looked up by index in a list of
 * value-label pairs. The selected font is compared with the pair's value to switch background,
 * border and text style, and a tap sends that value back through the callback.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

// Renders one font option pill; tapping it selects that font.
@Suppress("unused")
class BioFontSelectorPillsItemContent(
    private val items: List<Pair<String, String>>,
    private val selectedFont: String,
    private val onFontSelected: (String) -> Unit
) {

    /**
     * The scope is unused, and the index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first element is the value reported on tap and matched for selection, and the second
        // is the text shown.
        val (value, label) = items[index]
        // Uses plain string equality, so pairs sharing a value all appear selected.
        val isSelected = selectedFont == value

        // Clipping before the background keeps the fill inside the pill shape, and padding after
        // clickable makes the padded area tappable too.
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(
                    if (isSelected) ottPrimary.copy(alpha = 0.25f) else Color(0x14FFFFFF)
                )
                .border(
                    width = 1.dp,
                    color = if (isSelected) ottPrimary else Color(0x28FFFFFF),
                    shape = ottPillShape
                )
                .clickable { onFontSelected(value) }
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Text(
                label,
                fontSize = 11.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                color = if (isSelected) Color.White else ottTextSecondary
            )
        }
    }
}
