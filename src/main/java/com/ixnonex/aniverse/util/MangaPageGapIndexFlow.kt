package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every preferences snapshot to the stored page gap index, emitting 1 when the key is unset.
 */
class MangaPageGapIndexFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { prefs ->
            collector.emit(prefs[UserPreferences.MANGA_PAGE_GAP_INDEX] ?: 1)
        }
    }
}
