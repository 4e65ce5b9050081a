/*
 * Renders a tappable novel card: a 2:3 cropped cover, a one-line title and one secondary line. The
 * secondary line shows the novel's stats, or its rating when there are no stats. NovelCard holds
 * the layout and press handling, and NovelGridCard only swaps the fixed width for the full width
 * of the cell.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.novel.NovelItem
import com.ixnonex.aniverse.ui.animation.mediaCardPhysics
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** Cover, title and the stats or rating line of a novel; 130 dp wide unless the caller sizes it. */
@Composable
fun NovelCard(novel: NovelItem, onClick: () -> Unit, modifier: Modifier = Modifier.width(130.dp)) {
    // Remembered so the same source lives across recompositions. It is handed to both
    // mediaCardPhysics and clickable, so the physics modifier sees this card's own presses. With
    // indication = null, no ripple is drawn on top.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .mediaCardPhysics(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // The 2:3 ratio takes its height from the width: at the default 130 dp width the cover is
        // 195 dp tall. The faint translucent background shows while the image loads or when there
        // is no cover.
        AsyncImage(
            model = novel.cover,
            contentDescription = novel.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(ottCardShape).background(Color(0x12FFFFFF))
        )
        Spacer(modifier = Modifier.height(8.dp))
        // One line only; a long title is cut with an ellipsis so every card in a row keeps the
        // same height.
        Text(novel.title, color = ottTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Stats take priority. If stats is null the rating is used, and if both are null an empty
        // string is shown instead of crashing on null.
        Text(novel.stats ?: novel.rating.orEmpty(), color = ottTextSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

/** The same card filling its grid cell. */
@Composable
fun NovelGridCard(item: NovelItem, onClick: () -> Unit) {
    // Passing Modifier.fillMaxWidth() replaces the 130 dp default entirely, so the width comes
    // from the grid cell and the cover height follows at 2:3.
    NovelCard(item, onClick, Modifier.fillMaxWidth())
}
