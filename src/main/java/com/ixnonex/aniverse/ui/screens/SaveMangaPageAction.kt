/*
 * Saves the page image at a URL to the gallery. The current manga title and page index label the
 * saved image.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixnonex.aniverse.data.manga.MangaInfo

internal suspend fun saveMangaPageAction(
    context: Context,
    url: String,
    info: MutableState<MangaInfo?>,
    currentPageIndex: State<Int>,
    isSavingPage: MutableState<Boolean>
) {
    // Falls back to "Manga" when the info is not yet resolved.
    val title = info.value?.title ?: "Manga"
    val idx = currentPageIndex.value
    // Local pages are read from disk and need no request headers
    val headers = if (url.startsWith("file://") || url.startsWith("/")) emptyMap()
       else mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://weebcentral.com/")
    saveMangaPageToGallery(context, url, title, idx, headers)
    // Clears the saving flag only after the gallery save call returns.
    isSavingPage.value = false
}
