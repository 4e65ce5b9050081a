/*
 * Forwards the stored quality label from each preferences snapshot downstream, substituting an
 * empty string when the key is missing.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferredQualityLabelCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.QUALITY_LABEL] ?: "")
    }
}
