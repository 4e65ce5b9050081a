/*
 * Draws the manga home's two cards: a narrow poster card and a wider continue-reading card with a
 * resume button. Each layout lives in a private composable lambda. The public functions take an
 * explicit Composer and change mask and invoke the lambda through ComposableLambda. Neither card
 * holds state, and all taps go to the callbacks passed in.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.manga.MangaCard
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

// The manga home's lazy-list item contents draw their cards with the composer they are handed,
// so both cards are held as composable lambdas (ComposableLambda at run time) and called in that form.

private val mangaCardView: @Composable (MangaCard, () -> Unit) -> Unit = { card, onClick ->
    Column(modifier = Modifier.width(112.dp).clickable(onClick = onClick)) {
        // The card is a fixed 112 dp wide, so the 2:3 cover comes out about 168 dp tall. The
        // surface colour shows while the cover loads.
        AsyncImage(
            model = card.poster,
            contentDescription = card.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(ottCardShape).background(ottSurface)
        )
        Spacer(Modifier.height(6.dp))
        // The title takes up to two lines. Below it comes the chapter label, or the type when
        // there is no chapter, or nothing when both are null.
        Text(card.title, color = ottTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        (card.chapter ?: card.type)?.let { Text(it, color = ottTextSecondary, fontSize = 10.sp, maxLines = 1) }
    }
}

/**
 * A 260 dp row. Tapping the row goes to onClick, while the play button calls onResume separately,
 * so opening the title and resuming are different actions.
 */
private val mangaContinueCard: @Composable (MangaHistoryItem, () -> Unit, () -> Unit) -> Unit = { item, onClick, onResume ->
    Row(
        modifier = Modifier.width(260.dp).clip(ottCardShape).background(ottSurface).clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.poster,
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(56.dp).height(80.dp).clip(ottCardShape)
        )
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(item.title, color = ottTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Chapter ${item.chapterNumber}", color = ottTextSecondary, fontSize = 11.sp)
            // The page line appears only when the page count is known. pageIndex starts at zero,
            // so index 9 of 30 shows "Pg 10/30".
            if (item.pageCount > 0) Text("Pg ${item.pageIndex + 1}/${item.pageCount}", color = ottPrimary, fontSize = 11.sp)
        }
        IconButton(onClick = onResume) {
            // The filled 32 dp square behind the icon marks resume as the main action on this
            // card.
            Box(Modifier.size(32.dp).clip(ottCardShape).background(ottPrimary), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Resume", tint = ottTextPrimary, modifier = Modifier.fillMaxSize().padding(4.dp))
            }
        }
    }
}

/**
 * The caller supplies its current composer and its change flags. Both go straight to the lambda's
 * invoke, after the card and click arguments.
 */
fun MangaCardView(card: MangaCard, onClick: () -> Unit, composer: Composer, changed: Int) {
    (mangaCardView as ComposableLambda).invoke(card, onClick, composer, changed)
}

/**
 * Same pass-through as MangaCardView. The arguments go in the lambda's order: item, onClick,
 * onResume, then composer and changed.
 */
fun MangaContinueCard(item: MangaHistoryItem, onClick: () -> Unit, onResume: () -> Unit, composer: Composer, changed: Int) {
    (mangaContinueCard as ComposableLambda).invoke(item, onClick, onResume, composer, changed)
}
