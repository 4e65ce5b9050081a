/*
 * Exposes a Preferences flow as SavedCaptionConfig values; each collect call collects upstream
 * through a new CaptionConfigCollector, one config per snapshot.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptionConfigFlow(
    private val upstream: Flow<Preferences>
) : Flow<SavedCaptionConfig> {
    override suspend fun collect(collector: FlowCollector<SavedCaptionConfig>) {
        upstream.collect(CaptionConfigCollector(collector))
    }
}
