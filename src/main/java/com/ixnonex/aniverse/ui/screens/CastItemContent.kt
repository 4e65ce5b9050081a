/*
 * Draws one cast card for a lazy list, looking up the member by index in the held list and
 * ignoring the item scope argument. The card is a 92.dp-wide rounded tile with a faint gradient
 * fill and gradient edge. Inside, stacked and centred, are a cropped circular profile image, the
 * member's name and, when present, their role. Both text lines are limited to one line with an
 * ellipsis, so long names or roles are cut short rather than adding lines to the card.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.tmdb.TmdbCastMember
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

internal class CastItemContent(private val items: List<TmdbCastMember>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside 0 until items.size, so the index must come from this
        // same list.
        val member = items[i]
        // Modifier order matters: clip comes before background so the gradient fill is cut to the
        // 14.dp rounded corners, and padding comes last so the 8.dp inset sits inside the border.
        Column(
            modifier = Modifier
                .width(92.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x251E2235),
                            Color(0x1410121C),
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
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // profileUrl is handed straight to Coil as the model. The 0x22FFFFFF background draws
            // behind the image within the clipped circle, so a faint disc shows wherever no image
            // is drawn. Crop fills the whole 68.dp circle without letterboxing.
            AsyncImage(
                model = member.profileUrl,
                contentDescription = member.name,
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .border(
                        1.dp,
                        Brush.verticalGradient(
                            listOf(
                                Color(0x50FFFFFF),
                                Color(0x15FFFFFF),
                            ),
                        ),
                        shape = CircleShape,
                    )
                    .background(Color(0x22FFFFFF)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(6.dp))
            // The name is also the image's contentDescription, so screen readers hear it for the
            // photo as well as for this text.
            Text(
                text = member.name,
                color = ottTextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The role line is added only when character is non-null, so cards without a role are
            // one text line shorter than cards with one.
            member.character?.let { role ->
                Text(
                    text = role,
                    color = ottTextSecondary,
                    fontSize = 9.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
