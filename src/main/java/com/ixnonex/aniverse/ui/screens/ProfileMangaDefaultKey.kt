/*
 * Key function that returns null for every manga bookmark, so no explicit key is given.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.manga.MangaBookmarkItem

private class ProfileMangaDefaultKey : (MangaBookmarkItem) -> Any? {
    override fun invoke(item: MangaBookmarkItem): Any? = null
}
