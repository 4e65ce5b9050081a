/*
 * Adapts a per-novel key function to a list index; an out-of-range index throws.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedNovel

internal class DownloadsScreenNovelKey(
    private val key: (DownloadedNovel) -> Any,
    private val items: List<DownloadedNovel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
