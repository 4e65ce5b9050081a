/*
 * Writes quality height and label together, so one edit commits them as a pair.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.savePreferredQuality(height: Int, label: String) {
    this[UserPreferences.QUALITY_HEIGHT] = height
    this[UserPreferences.QUALITY_LABEL]  = label
}
