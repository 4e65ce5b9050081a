/*
 * Adapts a per-manga key function to a list index; an out-of-range index throws.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedManga

internal class DownloadsScreenMangaKey(
    private val key: (DownloadedManga) -> Any,
    private val items: List<DownloadedManga>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
