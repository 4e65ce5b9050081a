/*
 * Draws one row of an anime picker list. Given a lazy-list index, it looks up the Anime in items
 * and shows its cover, its title and a format/score line. Tapping the row passes that Anime to
 * onAnimeSelected.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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

internal class AnimePickerItemContent(
    private val items: List<Anime>,
    private val onAnimeSelected: (Anime) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads items directly by index, so items must be the same list the lazy list was sized
        // from; an index outside it throws IndexOutOfBoundsException.
        val anime = items[index]
        // Modifier order matters here. clip comes before background so the fill gets rounded
        // corners. clickable comes before padding so the padding area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1C2230))
                .clickable { onAnimeSelected(anime) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Coil loads the cover asynchronously from anime.cover. ContentScale.Crop fills the
            // fixed 44x60 dp box without distortion by trimming overflow.
            AsyncImage(
                model = anime.cover,
                contentDescription = anime.title,
                modifier = Modifier
                    .size(44.dp, 60.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text column whatever width is left after the image and spacer,
            // which is what lets the title ellipsize instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                // A null title shows as "Unknown" and is cut to one line with an ellipsis.
                Text(
                    text = anime.title ?: "Unknown",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                // Both parts fall back separately. A null format with score 85 gives "TV • ⭐ 85",
                // and if both are null it reads "TV • ⭐ N/A".
                Text(
                    text = "${anime.format ?: "TV"} • ⭐ ${anime.score ?: "N/A"}",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.5.sp
                )
            }
        }
    }
}
