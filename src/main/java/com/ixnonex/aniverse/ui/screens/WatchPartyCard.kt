/*
 * Draws one room entry for the watch-together lobby as a single tappable row. All text and the
 * poster come straight from the WatchTogetherRoom passed in, and nothing is fetched or stored.
 * Tapping anywhere on the row calls the caller's onJoin.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottSurfaceElevated
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** One room of the watch-together lobby: the anime's cover, the room and its host; a tap joins. */
@Composable
fun WatchPartyCard(room: WatchTogetherRoom, onJoin: () -> Unit) {
    // clickable sits on the whole row, so any tap joins the room. clip comes before background and
    // border, so all three follow ottCardShape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ottCardShape)
            .background(ottSurfaceElevated)
            .border(1.dp, ottSurfaceBorder, ottCardShape)
            .clickable(onClick = onJoin)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cover is cropped into a fixed 54×76 dp poster, so covers of any aspect ratio take
        // the same space.
        AsyncImage(
            model = room.animeCover,
            contentDescription = room.animeTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(54.dp, 76.dp).clip(ottCardShape)
        )
        // The weight lets this column take the width left between the poster and the Join label,
        // so long text is ellipsized instead of pushing the label off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(room.name, color = ottTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${room.animeTitle} • Episode ${room.episode}", color = ottTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The viewer count is the size of the room's member list. This line has no line limit,
            // unlike the two above.
            Text("Host: ${room.hostName} • ${room.members.size} watching", color = ottTextMuted, fontSize = 11.sp)
        }
        // This is only a label: it has no click handler of its own and relies on the row's
        // clickable.
        Text("Join", color = ottPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
