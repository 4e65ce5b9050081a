/*
 * Sets the subtitle language key on the receiver preferences.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveSubLanguage(language: String) {
    this[UserPreferences.SUB_LANGUAGE] = language
}
