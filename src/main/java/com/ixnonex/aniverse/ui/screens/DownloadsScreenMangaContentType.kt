/*
 * Adapts a per-manga content-type function to take a list index by applying it to items[index].
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedManga

internal class DownloadsScreenMangaContentType(
    private val contentType: (DownloadedManga) -> Any?,
    private val items: List<DownloadedManga>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
