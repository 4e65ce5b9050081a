/*
 * Draws one genre label as a pill-shaped chip for a lazy list, looking up the string by index in
 * the held list; the item scope argument is not used. The chip is clipped to the theme's pill
 * shape, then filled and outlined with faint white vertical gradients. It is padded 14.dp on the
 * sides and 6.dp on top and bottom around a single medium-weight label.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary

internal class GenrePillContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside the bounds of items.
        val g = items[i]
        // clip precedes background so the fill follows the pill outline, and padding is applied
        // last so the label sits inside the 1.dp border.
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x22FFFFFF),
                            Color(0x0EFFFFFF),
                        ),
                    ),
                )
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            Color(0x45FFFFFF),
                            Color(0x12FFFFFF),
                        ),
                    ),
                    shape = ottPillShape,
                )
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = g,
                color = ottTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
