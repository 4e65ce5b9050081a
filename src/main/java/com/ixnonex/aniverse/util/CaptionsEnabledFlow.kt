/*
 * Exposes a Preferences flow as captions-enabled booleans; each collect call collects upstream
 * through a new CaptionsEnabledCollector.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptionsEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CaptionsEnabledCollector(collector))
    }
}
