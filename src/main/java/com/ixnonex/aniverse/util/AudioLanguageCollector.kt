/*
 * Maps each Preferences snapshot to its audio language string and forwards it downstream.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AudioLanguageCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset key emits an empty string, not null.
        val lang = preferences[UserPreferences.AUDIO_LANGUAGE] ?: ""
        collector.emit(lang)
    }
}
