/*
 * Returns null for every entry, so items fall back to index-based keys.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem

val ItemDefaultKey: (item: CloudWatchlistItem) -> Nothing? =
    { null }
