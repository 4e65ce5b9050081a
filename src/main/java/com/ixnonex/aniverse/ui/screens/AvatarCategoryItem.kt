/*
 * Draws one avatar category as a rounded, clickable chip in a lazy list, taking its text from
 * items at the given index. Whether the chip is styled as selected comes from comparing its
 * category with the value read from selectedAvatarCategoryState. Its click handler is built from
 * the category and that same state.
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
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Implements the LazyItemScope item-content function type, so an instance can be handed straight
 * to a lazy list as its item lambda.
 */
internal class AvatarCategoryItem(
    private val items: List<String>,
    private val selectedAvatarCategoryState: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Plain string equality: a null selection equals no category, so then no chip shows as
        // selected.
        val isSelected = selectedAvatarCategoryOf(selectedAvatarCategoryState) == category
        // The modifier order matters: clip comes before background so the fill follows the 20dp
        // rounded shape, and clickable comes before padding so the padding is part of the touch
        // target. remember(category) keeps one click action while the category stays the same.
        Box(
                    modifier = Modifier.clip(RoundedCornerShape(20.dp))
                                .background(if (isSelected) Color(0xFFE11D48).copy(alpha = 0.25f) else ottSurface)
                                .border(1.dp, if (isSelected) Color(0xFFE11D48) else ottSurfaceBorder, RoundedCornerShape(20.dp))
                                .clickable(onClick = remember(category) { AvatarCategorySelectAction(category, selectedAvatarCategoryState) })
                                .padding(horizontal = 11.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                            text = category,
                            color = if (isSelected) Color.White else ottTextSecondary,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        )
                }
    }
}
