/*
 * Exposes a Preferences flow as manga background colour indices; each collect call collects
 * upstream through a new MangaBgColorIndexCollector.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MangaBgColorIndexFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MangaBgColorIndexCollector(collector))
    }
}
