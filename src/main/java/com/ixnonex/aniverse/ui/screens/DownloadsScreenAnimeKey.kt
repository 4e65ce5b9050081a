/*
 * Adapts a per-anime key function to a list index; an out-of-range index throws.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedAnime

internal class DownloadsScreenAnimeKey(
    private val key: (DownloadedAnime) -> Any,
    private val items: List<DownloadedAnime>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
