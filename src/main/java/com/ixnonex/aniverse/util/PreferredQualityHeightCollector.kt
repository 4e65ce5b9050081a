/*
 * Forwards the stored quality height from each preferences snapshot to the downstream Int
 * collector, emitting 0 whenever the key is absent.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferredQualityHeightCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.QUALITY_HEIGHT] ?: 0)
    }
}
