/*
 * Maps each Preferences snapshot to the stored manga background colour index and forwards it
 * downstream.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MangaBgColorIndexCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An unset key emits index 0.
        collector.emit(preferences[UserPreferences.MANGA_BG_COLOR_INDEX] ?: 0)
    }
}
