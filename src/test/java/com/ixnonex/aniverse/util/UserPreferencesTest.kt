/*
 * Checks that user preference reads fall back to defaults when nothing is stored, and that values
 * written through the UserPreferences save calls read back unchanged. Each value is checked
 * through the object's getters and, for quality label and caption config, also through standalone
 * flows built over context.userPrefsDataStore.data. Tests run under Robolectric with the
 * application context, and suspend calls run inside runBlocking.
 */
package com.ixnonex.aniverse.util

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun unsetValuesReadAsTheirDefaults() = runBlocking {
        // Nothing is written first, so these checks rely on an empty store at test start; captions
        // count as enabled by default.
        assertEquals("English", UserPreferences.getSubLanguageSync(context))
        assertEquals("", UserPreferences.getAudioLanguageSync(context))
        assertTrue(UserPreferences.getCaptionsEnabled(context).first())
    }

    @Test
    fun savedValuesReadBackThroughTheObjectAndTheHelpers() = runBlocking {
        UserPreferences.savePreferredQuality(context, 720, "720p")
        assertEquals(720, UserPreferences.getPreferredQualityHeightSync(context))
        // The label saved next to the height is read straight from the raw preferences data, not
        // through UserPreferences.
        assertEquals("720p", PreferredQualityLabelFlow(context.userPrefsDataStore.data).first())

        // the stroke arguments left out are stored as 3f black, and the helper flow reads the same keys
        UserPreferences.saveCaptionConfig(context, 20f, 0xFFFFFF00.toInt(), 0.3f, hasShadow = false, isBold = true)
        val saved = UserPreferences.getCaptionConfig(context).first()
        assertEquals(SavedCaptionConfig(20f, 0xFFFFFF00.toInt(), 0.3f, false, true, true, 0xFF000000.toInt(), 3f), saved)
        assertEquals(saved, CaptionConfigFlow(context.userPrefsDataStore.data).first())

        // Writes through the preferences extension inside edit, then reads back via
        // UserPreferences getters; the third argument is not asserted.
        context.userPrefsDataStore.edit { it.saveMangaReaderSettings("HORIZONTAL_PAGED", 2, 0) }
        assertEquals("HORIZONTAL_PAGED", UserPreferences.getMangaReaderMode(context).first())
        assertEquals(2, UserPreferences.getMangaBgColorIndex(context).first())

        UserPreferences.saveActiveNovelSource(context, "novelfire")
        assertEquals("novelfire", UserPreferences.getActiveNovelSource(context).first())
    }
}
