/*
 * Draws one selectable channel pill for an index into the channel list. Every pill built from the
 * same holder shares one selection state. Reading that state during composition makes the pills
 * recompose when the selection moves. One selected flag drives the background, border, icon tint,
 * text color and weight together.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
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

import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

class ChannelPillItem(
    private val items: List<CommunityChannel>,
    private val selectedChannel: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val channel = items[index]
        // A pill shows as selected when its id equals the state value; if the value matches no id,
        // every pill shows unselected.
        val selected = channel.id == selectedChannel.value
        // Selected pills fill with the accent at 20 percent alpha, while the border below uses it
        // fully opaque.
        val bg = if (selected) Color(0xFFE11D48).copy(alpha = 0.2f) else ottSurface
        val border = if (selected) Color(0xFFE11D48) else ottSurfaceBorder
        // Keyed on channel, so the lambda is rebuilt only when this slot's channel changes. It
        // assigns rather than toggles, so tapping the selected pill keeps it selected.
        val onClick = remember(channel) { { selectedChannel.value = channel.id } }
        // Clip comes before background and clickable so the fill and ripple stay inside the pill
        // shape, and padding comes last so it enlarges the tappable area.
        Row(
            modifier = Modifier
                .clip(ottPillShape)
                .background(bg)
                .border(1.dp, border, ottPillShape)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Tag,
                null,
                Modifier.size(14.dp),
                tint = if (selected) Color(0xFFE11D48) else ottTextMuted
            )
            Spacer(Modifier.width(4.dp))
            Text(
                channel.title,
                color = if (selected) Color.White else ottTextSecondary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
