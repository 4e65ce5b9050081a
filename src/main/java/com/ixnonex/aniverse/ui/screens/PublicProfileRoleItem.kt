/*
 * Draws one tappable role chip in a lazy list, styled by whether its role is in the shared role
 * list. Tapping toggles that role and recomputes the admin flag from the new list. Both
 * MutableState holders come from the caller, so the caller sees each write.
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

internal class PublicProfileRoleItem(
    private val items: List<String>,
    private val targetRoles: MutableState<List<String>>,
    private val targetIsAdmin: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Membership is tested by equality on the role string, using the current list on each
        // recomposition.
        val isActive = targetRoles.value.contains(item)
        // Any role outside the four named ones gets the fallback accent.
        val accentColor = when (item) {
            "ADMIN"     -> Color(0xFFE11D48)
            "MODERATOR" -> Color(0xFF38BDF8)
            "OWNER"     -> Color(0xFFF59E0B)
            "VIP"       -> Color(0xFF8B5CF6)
            else        -> Color(0xFF10B981)
        }
        // The lambda is remembered with isActive as a key, so it is rebuilt when the chip's state
        // flips. A stale lambda would toggle in the wrong direction.
        Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (isActive) accentColor.copy(alpha = 0.25f) else Color(0x18FFFFFF)).border(1.dp, if (isActive) accentColor else Color(0x28FFFFFF), RoundedCornerShape(8.dp)).clickable(onClick = remember<() -> Unit>(targetRoles, isActive, item, targetIsAdmin) {
            {
                // Toggle the role and keep the admin flag in sync with the role list
                if (isActive) {
                    // Copies the list before removing, so the state gets a new list instead of a
                    // mutated one. remove drops only the first match.
                    val pair = targetRoles.value.toMutableList().apply {
                        remove(item)
                    }
                    targetRoles.value = pair
                    // For example, removing "ADMIN" from ["VIP", "ADMIN"] leaves ["VIP"] and sets
                    // the flag to false.
                    targetIsAdmin.value = pair.contains("ADMIN")
                } else {
                    // This branch runs only when the role is absent, so adding it never creates a
                    // duplicate.
                    val pair = targetRoles.value + item
                    targetRoles.value = pair
                    targetIsAdmin.value = pair.contains("ADMIN")
                }
            }
        }).padding(horizontal = 9.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
            val finalFontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
            Text(text = item, color = if (isActive) accentColor else Color(0xFF94A3B8), fontSize = 10.5.sp, fontWeight = finalFontWeight)
        }
    }
}
