/*
 * Renders one selectable chip for a list of notification types. The entry at the given index is
 * read as a key and label pair, and tapping the chip writes that key into the shared selectedType
 * state. isSelected is recomputed from that state on every composition, so a tap recomposes the
 * chips and only those whose key matches show the accent fill, accent border and bold label.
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
import kotlin.Pair

class AdminNotificationItemContent(
    private val items: List<Any?>,
    private val selectedType: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // Each entry must be a Pair of String key and String label. The key drives
                // selection and colour; the label is only displayed.
                val (key, label) = items[index] as Pair<String, String>
                val isSelected = selectedType.value == key
                // Unknown keys fall to the else colour, so a new type still gets an accent. global
                // and announcement share one accent.
                val accentColor = when (key) {
                    "global" -> Color(0xFFF59E0B)
                    "reward" -> Color(0xFF10B981)
                    "update" -> Color(0xFF8B5CF6)
                    "admin" -> Color(0xFFE11D48)
                    "alert" -> Color(0xFFEF4444)
                    "announcement" -> Color(0xFFF59E0B)
                    else -> Color(0xFF38BDF8)
                }
                // Remembered per key, so the click lambda keeps its identity across recompositions
                // and is rebuilt only when the row's key changes.
                val onSelect = remember(key) { { selectedType.value = key } }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (isSelected) accentColor else Color(0x18FFFFFF))
                        .border(
                            1.dp,
                            if (isSelected) accentColor else Color(0x28FFFFFF),
                            RoundedCornerShape(20.dp)
                        )
                        .clickable(onClick = onSelect)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) when (key) {
                            "reward", "update", "admin", "alert" -> Color.White
                            else -> Color(0xFF090B10)
                        } else Color(0xFFCBD5E1),
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                }

    }
}
