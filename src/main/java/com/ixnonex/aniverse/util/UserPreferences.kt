package com.ixnonex.aniverse.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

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
 * The property delegate gives one DataStore instance per process for this name. Creating a second
 * DataStore on the same file would throw when used, so all reads and writes must go through this
 * property.
 */
val Context.userPrefsDataStore: DataStore<Preferences> by preferencesDataStore(DATASTORE_NAME)
