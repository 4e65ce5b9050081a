/*
 * Writes the manga reader mode, background index and gap index onto the receiver, persisted only
 * inside DataStore edit.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveMangaReaderSettings(mode: String, bgColorIdx: Int, gapIdx: Int) {
    this[UserPreferences.MANGA_READER_MODE]   = mode
    this[UserPreferences.MANGA_BG_COLOR_INDEX] = bgColorIdx
    this[UserPreferences.MANGA_PAGE_GAP_INDEX] = gapIdx
}
