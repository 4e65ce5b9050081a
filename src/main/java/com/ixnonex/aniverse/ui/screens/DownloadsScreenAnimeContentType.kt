/*
 * Adapts a per-anime content-type function to take a list index by applying it to items[index].
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.download.DownloadedAnime

internal class DownloadsScreenAnimeContentType(
    private val contentType: (DownloadedAnime) -> Any?,
    private val items: List<DownloadedAnime>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
