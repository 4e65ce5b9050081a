/*
 * Draws one selectable GIF category chip in a lazy row. It compares the category at index with the
 * shared selectedCategory state to choose colours and font weight. A click writes that category
 * into the same state through GifCategorySelectAction, so chips reading it recompose with the new
 * highlight. Two equal category strings would both show as selected.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.GifCategoryItemContent(
    items: List<String>,
    selectedCategory: MutableState<String>,
    index: Int
) {
    val cat = items[index]
    val isSelected = cat == selectedCategory.value
    // Keyed on cat only, so a new action is built only when the category in this slot changes.
    val onClick = remember(cat) {
        GifCategorySelectAction(cat, selectedCategory)
    }
    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padded area is also tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) Color(0xFFE11D48) else Color(0x18FFFFFF))
            .border(
                1.dp,
                if (isSelected) Color(0xFFFF4D6D) else Color(0x28FFFFFF),
                RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(
            text = cat,
            color = if (isSelected) Color.White else Color(0xFFCBD5E1),
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
