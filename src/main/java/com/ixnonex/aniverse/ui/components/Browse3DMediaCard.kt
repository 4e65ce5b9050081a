/*
 * Draws one browse-grid card: a cropped 2:3 cover with an optional score pill in its corner, then
 * a two-line title and a year-and-format line. One interaction source is shared by the
 * press-driven motion modifier and the click handler. Because of this, the card's tilt answers the
 * same presses that fire onClick. The card holds no state beyond that source, and each tap goes
 * straight to onClick.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.ixnonex.aniverse.ui.animation.mediaCardPhysics
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** A browse grid poster that tilts and springs under the finger, with its score on the cover. */
@Composable
fun Browse3DMediaCard(anime: Anime, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The source is remembered so it survives recomposition. A fresh source on each pass would cut
    // off the press events that mediaCardPhysics is following.
    val interactionSource = remember { MutableInteractionSource() }
    // indication = null removes the default ripple, which leaves the motion from mediaCardPhysics
    // as the only press feedback.
    Column(
        modifier = modifier
            .mediaCardPhysics(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // The faint translucent fill shows through while the cover is loading or when it fails to
        // load.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(ottCardShape).background(Color(0x12FFFFFF))) {
            AsyncImage(
                model = anime.cover,
                contentDescription = anime.displayTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
            // The pill appears only when a score exists; the text shown is displayScore, not the
            // raw score.
            if (anime.score != null) {
                Text(
                    anime.displayScore,
                    color = ottAccentGold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xB3000000), ottPillShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        // This spacer puts a 6 dp gap between the cover and the title.
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            anime.displayTitle,
            color = ottTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Blank parts are dropped so no stray separator appears. For example, year "2021" and
        // format "TV" give "2021 • TV", a blank year gives just "TV", and both blank give an empty
        // line.
        Text(
            listOf(anime.displayYear, anime.displayFormat).filter { it.isNotBlank() }.joinToString(" • "),
            color = ottTextSecondary,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
