/*
 * Draws a wide 16:7 browse card: a cropped hero banner, a dark left-to-right shade, and a
 * bottom-left row with a large faded rank number beside the title and a meta line. Presses go
 * through one interaction source shared by mediaCardPhysics and clickable. The meta line joins
 * year, format and score, dropping any that are blank.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.animation.mediaCardPhysics
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** A wide browse row: the title's backdrop with its rank, title and year/format/score over a shade. */
@Composable
fun OttBrowseBackdropCard(rank: Int, anime: Anime, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Shared by mediaCardPhysics and clickable so the physics modifier reacts to this card's
    // presses; indication = null removes the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The 16:7 ratio fixes the height from the width: at 350 dp wide the card is 153 dp tall.
    // enableTilt = false turns off that option of mediaCardPhysics for this wide card. The
    // background is drawn inside the clipped card shape because clip comes before it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 7f)
            .mediaCardPhysics(interactionSource, enableTilt = false)
            .clip(ottCardShape)
            .background(Color(0x12FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // matchParentSize fills the box without taking part in measuring it, so the card's size
        // stays set by the aspect ratio and not by the image.
        AsyncImage(
            model = anime.heroBannerUrl,
            contentDescription = anime.displayTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize()
        )
        // The shade runs from about 90% black on the left to about 20% on the right. This keeps
        // the rank and title, which sit at the left, readable over any banner.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Brush.horizontalGradient(listOf(Color(0xE6000000), Color(0x33000000))))
        )
        // Bottom alignment lines the bottom of the big rank digits up with the bottom of the title
        // and meta text.
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The fixed 64 dp width keeps titles in the same column whether the rank has one digit
            // or two.
            Text(
                "$rank",
                color = Color(0x40FFFFFF),
                fontSize = 52.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.width(64.dp)
            )
            Column {
                Text(
                    anime.displayTitle,
                    color = ottTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank parts are filtered out before joining, so no separator is left hanging:
                // year "2021", format "" and score "8.4" give "2021 • 8.4".
                Text(
                    listOf(anime.displayYear, anime.displayFormat, anime.displayScore).filter { it.isNotBlank() }.joinToString(" • "),
                    color = ottTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}
