/*
 * Stores the given source id under the active novel source key, replacing any earlier value in
 * that mutable preferences object.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveActiveNovelSource(
    preferences: MutablePreferences,
    sourceId: String,
) {
    preferences[UserPreferences.ACTIVE_NOVEL_SOURCE] = sourceId
}
