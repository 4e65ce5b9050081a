/*
 * Draws one page of a continuous vertical strip inside a lazy list. Each entry of the page list is
 * either a remote URL or a local path, and it is turned into an image request and shown at full
 * width. Construction fixes the list, background, gap, context and network headers, and the lazy
 * list then calls invoke for each index.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil3.compose.SubcomposeAsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import coil3.request.crossfade
import java.io.File

internal class StripPageItem(
    private val items: List<String>,
    private val readerBgColor: Color,
    private val pageGapDp: Dp,
    private val context: Context,
    private val mangaNetworkHeaders: NetworkHeaders
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val pageUrl = items[i]
        // Keyed on the URL, so the request is rebuilt only when this slot's page changes.
        val imageRequest = remember(pageUrl) {
            pageUrl?.let { url ->
                ImageRequest.Builder(context).apply {
                    // Only http or https URLs are loaded over the network with the reader's
                    // headers.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        data(url)
                        httpHeaders(mangaNetworkHeaders)
                    } else {
                        data(File(url.removePrefix("file://")))
                    }
                }.crossfade(true).build()
            }
        }
        // The vertical padding shows the reader background between consecutive pages, giving a gap
        // of twice pageGapDp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(readerBgColor)
                .padding(vertical = pageGapDp),
            contentAlignment = Alignment.Center
        ) {
            // The description is one-based, so index 0 reads "Page 1". FillWidth keeps each page's
            // aspect ratio.
            SubcomposeAsyncImage(
                model = imageRequest,
                contentDescription = "Page ${i + 1}",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                loading = { loadingLambda() },
                error = { errorLambda() },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
