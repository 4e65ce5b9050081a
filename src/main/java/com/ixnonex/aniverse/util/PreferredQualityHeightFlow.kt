/*
 * Exposes the preferred quality height as an Int flow; each collect call subscribes to upstream
 * anew through a fresh PreferredQualityHeightCollector.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredQualityHeightFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PreferredQualityHeightCollector(collector))
    }
}
