/*
 * Click handler that resumes a manga history entry by passing its manga id and stored chapter id
 * to the reader.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaHistoryItem

internal class MangaHistoryReadAction(
    private val onReadManga: (String, String) -> Unit,
    private val item: MangaHistoryItem
) : () -> Unit {
    override fun invoke() {
        onReadManga(item.mangaId, item.chapterId)
    }
}
