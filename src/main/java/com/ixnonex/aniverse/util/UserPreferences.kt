/*
 * Keeps the app's local settings in one Preferences DataStore reached through the Context and
 * exposes them through the UserPreferences object. Each setting has a typed key. Save functions
 * run DataStore edit, which applies the lambda's writes and commits them as one atomic update.
 * Getters map the data Flow, which emits the stored preferences and again after each commit, and
 * substitute a fixed default for any key not yet written. Sync variants take that Flow's first
 * emission and return the same default on failure, so no call order is needed.
 */
package com.ixnonex.aniverse.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Aniverse — user's locally persisted preferences.
 *
 * Stored in the "user_preferences" DataStore:
 *
 *  ── Playback ──────────────────────────────────────────────
 *  QUALITY_HEIGHT    (Int)     – preferred video quality height
 *  QUALITY_LABEL     (String)  – display string for the quality
 *  SUB_LANGUAGE      (String)  – subtitle language
 *
 *  ── Caption styling ───────────────────────────────────────
 *  CAPTION_FONT_SIZE    (Float)   – sp
 *  CAPTION_TEXT_COLOR   (Int)     – ARGB int
 *  CAPTION_BG_ALPHA     (Float)
 *  CAPTION_HAS_SHADOW   (Boolean)
 *  CAPTION_IS_BOLD      (Boolean)
 *  CAPTION_HAS_STROKE   (Boolean)
 *  CAPTION_STROKE_COLOR (Int)     – ARGB int
 *  CAPTION_STROKE_WIDTH (Float)
 *  CAPTIONS_ENABLED     (Boolean) – saved caption-on/off state
 *
 *  ── Manga reader ──────────────────────────────────────────
 *  MANGA_READER_MODE    (String)
 *  MANGA_BG_COLOR_INDEX (Int)
 *  MANGA_PAGE_GAP_INDEX (Int)
 */

private const val DATASTORE_NAME = "user_preferences"

/**
 * The preferencesDataStore delegate keeps a single DataStore for this file name per process;
 * DataStore rejects several active instances on one file, so access goes through this property.
 */
val Context.userPrefsDataStore: DataStore<Preferences> by preferencesDataStore(DATASTORE_NAME)

/**
 * Lightweight persistent settings backed by Jetpack DataStore Preferences.
 *
 * Usage (all suspend functions must be called from a coroutine):
 *   UserPreferences.saveAudioLanguage(context, "Japanese")
 *   val lang = UserPreferences.getAudioLanguageSync(context)   // suspends
 *
 * For Flow-based reactive reads:
 *   UserPreferences.getAudioLanguage(context).collect { lang -> ... }
 */
object UserPreferences {

    // ── DataStore keys ────────────────────────────────────────────
    internal val AUDIO_LANGUAGE   = stringPreferencesKey("preferred_audio_language")
    // The string given to each key factory is the name stored on disk; renaming it leaves earlier
    // values unread, and the getter falls back to its default.
    internal val SUB_LANGUAGE     = stringPreferencesKey("preferred_sub_language")

    // ── Video quality keys ────────────────────────────────────────
    internal val QUALITY_HEIGHT   = intPreferencesKey("preferred_quality_height")
    // Height and label are separate keys, but savePreferredQuality writes them in one edit, so
    // readers see a matching pair.
    internal val QUALITY_LABEL    = stringPreferencesKey("preferred_quality_label")

    // ── Caption style keys ────────────────────────────────────────
    internal val CAPTIONS_ENABLED  = booleanPreferencesKey("captions_enabled")
    // A key must be read with the type it was written with, so changing a key's factory while
    // keeping its name breaks reads of existing data.
    internal val CAPTION_FONT_SIZE = floatPreferencesKey("caption_font_size")
    // Colors are stored as signed ARGB ints, e.g. 0xFF000000.toInt() is -16777216.
    internal val CAPTION_TEXT_COLOR = intPreferencesKey("caption_text_color_argb")
    internal val CAPTION_BG_ALPHA  = floatPreferencesKey("caption_bg_alpha")
    internal val CAPTION_HAS_SHADOW = booleanPreferencesKey("caption_has_shadow")
    internal val CAPTION_IS_BOLD   = booleanPreferencesKey("caption_is_bold")
    internal val CAPTION_HAS_STROKE = booleanPreferencesKey("caption_has_stroke")
    internal val CAPTION_STROKE_COLOR = intPreferencesKey("caption_stroke_color_argb")
    internal val CAPTION_STROKE_WIDTH = floatPreferencesKey("caption_stroke_width")

    // ── Manga reader mode keys ─────────────────────────────────────────────────
    internal val MANGA_READER_MODE = stringPreferencesKey("manga_reader_mode")
    // Background and gap are stored as plain indexes; what each index selects is decided by their
    // readers.
    internal val MANGA_BG_COLOR_INDEX = intPreferencesKey("manga_bg_color_index")
    internal val MANGA_PAGE_GAP_INDEX = intPreferencesKey("manga_page_gap_index")

    // ── Reader (Novel) Source keys ───────────────────────────────────────────────
    internal val ACTIVE_NOVEL_SOURCE = stringPreferencesKey("active_novel_source")

    // ────────────────────────────────────────────────────────────
    //  Audio language
    // ────────────────────────────────────────────────────────────

    suspend fun saveAudioLanguage(context: Context, language: String) {
        // edit suspends until the value is written, so a later getAudioLanguage read sees it.
        context.userPrefsDataStore.edit { it[AUDIO_LANGUAGE] = language }
    }

    // A missing key maps to "", so a saved empty string and a never-saved value look the same.
    fun getAudioLanguage(context: Context): Flow<String> =
        context.userPrefsDataStore.data.map { it[AUDIO_LANGUAGE] ?: "" }

    /** Reads the current value once; falls back to "" if reading fails. */
    suspend fun getAudioLanguageSync(context: Context): String =
        try {
            // first() takes the current snapshot and stops collecting; any exception from the read
            // becomes the same "" default.
            getAudioLanguage(context).first()
        } catch (e: Exception) {
            ""
        }

    // ────────────────────────────────────────────────────────────
    //  Subtitle language
    // ────────────────────────────────────────────────────────────

    suspend fun saveSubLanguage(context: Context, language: String) {
        context.userPrefsDataStore.edit { it[SUB_LANGUAGE] = language }
    }

    // Unlike audio, a missing subtitle language defaults to "English", and the Sync variant
    // repeats that default in its catch so both paths agree.
    fun getSubLanguage(context: Context): Flow<String> =
        context.userPrefsDataStore.data.map { it[SUB_LANGUAGE] ?: "English" }

    suspend fun getSubLanguageSync(context: Context): String =
        try {
            getSubLanguage(context).first()
        } catch (e: Exception) {
            "English"
        }

    // ────────────────────────────────────────────────────────────
    //  Preferred video quality
    //  Stores the height in pixels (e.g. 1080, 720, 480, 360).
    // ────────────────────────────────────────────────────────────

    suspend fun savePreferredQuality(context: Context, height: Int, label: String) {
        // Both writes share one commit, e.g. savePreferredQuality(ctx, 720, "720p") makes the
        // height flow emit 720 and the label flow "720p" after the same update.
        context.userPrefsDataStore.edit {
            it[QUALITY_HEIGHT] = height
            it[QUALITY_LABEL]  = label
        }
    }

    // 0 means nothing saved; a saved height of 0 can't be told apart from it.
    fun getPreferredQualityHeight(context: Context): Flow<Int> =
        context.userPrefsDataStore.data.map { it[QUALITY_HEIGHT] ?: 0 }

    suspend fun getPreferredQualityHeightSync(context: Context): Int =
        try {
            getPreferredQualityHeight(context).first()
        } catch (e: Exception) {
            0
        }

    // The label default is separate from the height default: with nothing saved, callers get
    // height 0 and label "Auto".
    fun getPreferredQualityLabel(context: Context): Flow<String> =
        context.userPrefsDataStore.data.map { it[QUALITY_LABEL] ?: "Auto" }

    // ────────────────────────────────────────────────────────────
    //  Caption style preferences
    // ────────────────────────────────────────────────────────────

    suspend fun saveCaptionsEnabled(context: Context, enabled: Boolean) {
        context.userPrefsDataStore.edit { it[CAPTIONS_ENABLED] = enabled }
    }

    // Captions count as enabled until false is saved.
    fun getCaptionsEnabled(context: Context): Flow<Boolean> =
        context.userPrefsDataStore.data.map { it[CAPTIONS_ENABLED] ?: true }

    // Each emission builds a fresh config from eight keys, defaulting each missing one on its own,
    // so a partly written store mixes saved and default fields. The Long literal 0xFFFFFFFF needs
    // toInt(), which wraps 4294967295 to -1.
    fun getCaptionConfig(context: Context): Flow<SavedCaptionConfig> =
        context.userPrefsDataStore.data.map { prefs ->
            SavedCaptionConfig(
                fontSizeSp     = prefs[CAPTION_FONT_SIZE]   ?: 22f,
                textColorArgb  = prefs[CAPTION_TEXT_COLOR]  ?: 0xFFFFFFFF.toInt(),
                bgAlpha        = prefs[CAPTION_BG_ALPHA]    ?: 0f,
                hasShadow      = prefs[CAPTION_HAS_SHADOW]  ?: true,
                isBold         = prefs[CAPTION_IS_BOLD]     ?: false,
                hasStroke      = prefs[CAPTION_HAS_STROKE]  ?: true,
                strokeColorArgb= prefs[CAPTION_STROKE_COLOR]?: 0xFF000000.toInt(),
                strokeWidth    = prefs[CAPTION_STROKE_WIDTH]?: 3f
            )
        }

    // Stroke parameters default to the values getCaptionConfig uses, but they are still written,
    // so a call without them resets any saved stroke to true, -16777216 and 3f.
    suspend fun saveCaptionConfig(
        context: Context,
        fontSizeSp: Float,
        textColorArgb: Int,
        bgAlpha: Float,
        hasShadow: Boolean,
        isBold: Boolean,
        hasStroke: Boolean = true,
        strokeColorArgb: Int = 0xFF000000.toInt(),
        strokeWidth: Float = 3f
    ) {
        // All eight values land in one commit, so getCaptionConfig collectors don't see this call
        // half-applied.
        context.userPrefsDataStore.edit { prefs ->
            prefs[CAPTION_FONT_SIZE]    = fontSizeSp
            prefs[CAPTION_TEXT_COLOR]   = textColorArgb
            prefs[CAPTION_BG_ALPHA]     = bgAlpha
            prefs[CAPTION_HAS_SHADOW]   = hasShadow
            prefs[CAPTION_IS_BOLD]      = isBold
            prefs[CAPTION_HAS_STROKE]   = hasStroke
            prefs[CAPTION_STROKE_COLOR] = strokeColorArgb
            prefs[CAPTION_STROKE_WIDTH] = strokeWidth
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Manga reader settings
    //  All three preferences are saved in one batch so a single
    //  edit() call covers them atomically.
    // ────────────────────────────────────────────────────────────

    suspend fun saveMangaReaderSettings(
        context: Context,
        mode: String,
        bgColorIdx: Int,
        gapIdx: Int
    ) {
        context.userPrefsDataStore.edit { prefs ->
            prefs[MANGA_READER_MODE]    = mode
            prefs[MANGA_BG_COLOR_INDEX] = bgColorIdx
            prefs[MANGA_PAGE_GAP_INDEX] = gapIdx
        }
    }

    // With nothing saved the mode is "ltr". Each of these getters maps the whole data Flow, so it
    // re-emits on any DataStore change, not only changes to its own key.
    fun getMangaReaderMode(context: Context): Flow<String> =
        context.userPrefsDataStore.data.map { it[MANGA_READER_MODE] ?: "ltr" }

    // Defaults are index 3 for background and 1 for gap; no range check is made here.
    fun getMangaBgColorIndex(context: Context): Flow<Int> =
        context.userPrefsDataStore.data.map { it[MANGA_BG_COLOR_INDEX] ?: 3 }

    fun getMangaPageGapIndex(context: Context): Flow<Int> =
        context.userPrefsDataStore.data.map { it[MANGA_PAGE_GAP_INDEX] ?: 1 }

    // ────────────────────────────────────────────────────────────
    //  Active novel source
    //  Stores the id string of the active novel source.
    // ────────────────────────────────────────────────────────────

    suspend fun saveActiveNovelSource(context: Context, sourceId: String) {
        // The id is stored as given, with no check that it matches a known source.
        context.userPrefsDataStore.edit { it[ACTIVE_NOVEL_SOURCE] = sourceId }
    }

    // With nothing saved the active source id is "novelfull".
    fun getActiveNovelSource(context: Context): Flow<String> =
        context.userPrefsDataStore.data.map { it[ACTIVE_NOVEL_SOURCE] ?: "novelfull" }
}
