/*
 * Writes the language under the audio language key of the passed mutable preferences, replacing
 * any value already stored there.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveAudioLanguage(
    preferences: MutablePreferences,
    language: String,
) {
    preferences[UserPreferences.AUDIO_LANGUAGE] = language
}
