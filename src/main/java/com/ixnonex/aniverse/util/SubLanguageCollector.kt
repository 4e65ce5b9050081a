/*
 * Forwards each snapshot's subtitle language to the downstream collector, using "English" whenever
 * the key has no stored value.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubLanguageCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.SUB_LANGUAGE] ?: "English")
    }
}
