/*
 * Adapts a preferences collector into a string collector, forwarding each snapshot's stored manga
 * reader mode, or "VERTICAL_WEBTOON" when the key is unset.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MangaReaderModeCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.MANGA_READER_MODE] ?: "VERTICAL_WEBTOON")
    }
}
