package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the caption on/off state. */
internal suspend fun MutablePreferences.saveCaptionsEnabled(enabled: Boolean) {
    // Overwrites any earlier value; the style keys are left unchanged.
    this[UserPreferences.CAPTIONS_ENABLED] = enabled
}
