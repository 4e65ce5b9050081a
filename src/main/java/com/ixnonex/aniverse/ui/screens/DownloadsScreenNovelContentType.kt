/*
 * Adapts a per-novel content-type function to take a list index by applying it to items[index].
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedNovel

internal class DownloadsScreenNovelContentType(
    private val contentType: (DownloadedNovel) -> Any?,
    private val items: List<DownloadedNovel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
