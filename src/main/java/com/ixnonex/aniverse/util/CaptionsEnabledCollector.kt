/*
 * Maps each Preferences snapshot to the captions-enabled flag and forwards it downstream.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CaptionsEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset key counts as enabled and emits true.
        collector.emit(preferences[UserPreferences.CAPTIONS_ENABLED] ?: true)
    }
}
