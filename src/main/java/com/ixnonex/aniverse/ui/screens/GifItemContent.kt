/*
 * Shows one GIF from a shared list as a tappable card in a lazy grid. The caller invokes the class
 * with an index, and the matching item supplies both the image URL and the value passed to the
 * selection callback.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.giphy.GifItem

/** One cell of the GIF picker grid: a remote GIF thumbnail card that, when tapped, hands the [GifItem] to [onSelectGif]. */
internal class GifItemContent(
    private val items: List<GifItem>,
    private val onSelectGif: (GifItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        // Keying on both the callback and the item rebuilds the click action only when either
        // changes, so recompositions otherwise reuse one action object.
        val onClick = remember(onSelectGif, item) {
            GifSelectAction(onSelectGif, item)
        }
        // Clipping comes before background, border and clickable, so the fill, outline and touch
        // ripple all follow the 12dp rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1E2330))
                .border(1.dp, Color(0x20FFFFFF), RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                ,
            contentAlignment = Alignment.Companion.TopStart,
        ) {
            // Crop fills the fixed 120dp cell and trims GIFs whose aspect ratio differs.
            AsyncImage(
                model = item.url,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
