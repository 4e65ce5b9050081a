/*
 * Renders one tile of a lazy grid of GIFs. The instance holds the item list and the selection
 * callback and is invoked with a grid index to draw that item as a cropped image in a rounded,
 * bordered tile. Tapping the tile passes its GifItem to the callback.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.ixnonex.aniverse.data.giphy.GifItem

class GifPickerItem(
    private val items: List<GifItem>,
    private val onSelectGif: (GifItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid must not pass an index outside items, because an out-of-range index throws
        // here.
        val gif = items[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1E2330))
                .border(1.dp, Color(0x20FFFFFF), RoundedCornerShape(12.dp))
                .clickable { onSelectGif(gif) },
            contentAlignment = Alignment.TopStart
        ) {
            // The image fills the fixed 120dp tile and Crop scales it to cover the tile, trimming
            // any overflow; the GIF title serves as its accessibility description.
            AsyncImage(
                model = gif.url,
                contentDescription = gif.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
