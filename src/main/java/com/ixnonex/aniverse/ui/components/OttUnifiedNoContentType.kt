/*
 * Content-type function for unified history entries that returns null for every entry.
 */
package com.ixnonex.aniverse.ui.components

private object OttUnifiedNoContentType : (UnifiedHistoryEntry) -> Nothing? {
    override fun invoke(entry: UnifiedHistoryEntry): Nothing? = null
}
