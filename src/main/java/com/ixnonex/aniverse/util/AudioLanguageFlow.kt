/*
 * Exposes a Preferences flow as audio language strings; each collect call collects upstream
 * through a new AudioLanguageCollector.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AudioLanguageFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AudioLanguageCollector(collector))
    }
}
