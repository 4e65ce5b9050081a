/*
 * Exposes the subtitle language as a string flow; each collect subscribes to upstream through a
 * new SubLanguageCollector, emitting once per snapshot.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubLanguageFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SubLanguageCollector(collector))
    }
}
