/*
 * Draws one role tag as a rounded chip in a lazy list. The element at index i is read as a String
 * and shown as bold text beside a small close icon. Clicking the icon writes a new list without
 * that tag into tagsState, and anything reading that state then recomposes.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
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

/** Removable chip for a role tag; the close icon drops the tag from the list. */
class WatchlistStatusTagItem(
    private val items: List<Any?>,
    private val tagsState: MutableState<List<String>>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // Every element of items must be a String, or this cast throws.
        @Suppress("UNCHECKED_CAST")
        val s = items[i] as String
        // Clip comes before background and border, so the fill is cut to the same 8 dp corners
        // that the border draws. Padding comes last, so the spacing sits inside the border.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x35E11D48))
                .border(0.8.dp, Color(0x75E11D48), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = s, color = Color(0xFFFFB3C1), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove role tag",
                modifier = Modifier
                    .size(12.dp)
                    .clickable {
                        // List minus removes only the first element equal to s, so if the same tag
                        // appears twice, one click drops just one copy. Assigning a new list is
                        // what makes the state change visible.
                        tagsState.value = tagsState.value - s
                    },
                tint = Color(0xFFFFB3C1),
            )
        }
    }
}
