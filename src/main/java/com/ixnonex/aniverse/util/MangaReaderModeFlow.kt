/*
 * Turns the preferences stream into reader mode strings by wrapping the caller's collector in
 * MangaReaderModeCollector, so each snapshot yields one emitted mode.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MangaReaderModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(MangaReaderModeCollector(collector))
    }
}
