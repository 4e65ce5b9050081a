/*
 * Shows an animated APNG from a URL: bytes come from ApngMemoryCache, are decoded into an
 * endlessly looping APNGDrawable and hosted in an ImageView. Until that drawable exists, or if
 * loading or decoding fails, a Coil AsyncImage of the same URL is shown. State is keyed on the
 * URL, and each drawable is stopped when it is replaced or disposed.
 */
package com.ixnonex.aniverse.ui.components.decorations

import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.StreamLoader
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ApngDecorationImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Keyed on url, so a new url starts with no drawable and no failure flag.
    var apngDrawable by remember(url) { mutableStateOf<APNGDrawable?>(null) }
    var loadFailed by remember(url) { mutableStateOf(false) }

    LaunchedEffect(url) {
        // A null result from loadBytes means an unsuccessful response or an exception, so the
        // static fallback stays.
        val bytes = ApngMemoryCache.get(url) ?: ApngMemoryCache.loadBytes(url)
        if (bytes == null) {
            loadFailed = true
            return@LaunchedEffect
        }
        val result = runCatching {
            val drawable = APNGDrawable(object : StreamLoader() {
                // Returns a new stream over the same bytes on every call, so the decoder can read
                // them again.
                override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
            })
            // Loop forever
            drawable.setLoopLimit(0)
            // The drawable is published and started on the main thread.
            withContext(Dispatchers.Main) {
                apngDrawable = drawable
                drawable.start()
            }
        }
        if (result.isFailure) {
            loadFailed = true
        }
    }

    val drawable = apngDrawable
    // Keyed on the drawable, so the previous one is stopped when a new one arrives or the
    // composable leaves.
    DisposableEffect(drawable) {
        onDispose {
            runCatching { drawable?.stop() }
        }
    }

    if (drawable != null && !loadFailed) {
        AndroidView(
            factory = { ctx ->
                ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageDrawable(drawable)
                    runCatching { drawable.start() }
                }
            },
            modifier = modifier,
            update = { view ->
                if (view.drawable !== drawable) {
                    // The factory runs only once per view, so a drawable for a new url is swapped
                    // in here.
                    view.setImageDrawable(drawable)
                    runCatching { drawable.start() }
                }
            },
        )
    } else {
        // Falls back to a static image while loading or when the APNG can't be decoded
        AsyncImage(
            model = url,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}
