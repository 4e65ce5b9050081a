/*
 * Lays out one selectable episode row. A 16:9 thumbnail sits on the left, with the episode number
 * and an optional title beside it, and an optional download button at the end. isActive switches
 * the row's background, border and number color to the primary color. The thumbnail falls back
 * from the episode still to the anime's banner and then to its cover. The download icon shows one
 * of three states, chosen from the two download flags.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurfaceElevated
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * One episode row of the player's list: the still (or the anime's banner), the number and title,
 * and a download button when onDownloadClick is given.
 */
@Composable
fun OttEpisodeCardItem(
    anime: Anime,
    epNum: Int,
    isActive: Boolean,
    thumbUrl: String?,
    title: String?,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onDownloadClick: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // selectable with selected = isActive exposes the selected state to accessibility as well as
    // handling the tap. The tinted background and primary border mark the active episode.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ottCardShape)
            .background(if (isActive) ottPrimary.copy(alpha = 0.15f) else ottSurfaceElevated)
            .border(1.dp, if (isActive) ottPrimary else Color(0x18FFFFFF), ottCardShape)
            .selectable(selected = isActive, onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first non-null of thumbUrl, banner and cover is loaded; if all three are null, only
        // the faint background shows. The 112 dp width gives a 63 dp tall image at 16:9.
        AsyncImage(
            model = thumbUrl ?: anime.banner ?: anime.cover,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(112.dp).aspectRatio(16f / 9f).clip(ottCardShape).background(Color(0x12FFFFFF))
        )
        // The weight makes the text column take the width left over, which keeps the download
        // button pinned to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Episode $epNum",
                color = if (isActive) ottPrimary else ottTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // A null or blank title adds no line, so the row then shows only "Episode N".
            if (!title.isNullOrBlank()) {
                Text(title, color = ottTextSecondary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Passing null for onDownloadClick removes the button and its 36 dp slot from the row.
        if (onDownloadClick != null) {
            IconButton(onClick = onDownloadClick, modifier = Modifier.size(36.dp)) {
                Icon(
                    imageVector = when {
                        isDownloaded -> Icons.Filled.CheckCircle
                        isDownloading -> Icons.Filled.Downloading
                        else -> Icons.Filled.Download
                    },
                    contentDescription = "Download episode $epNum",
                    tint = if (isDownloaded) ottPrimary else Color.White,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
