/*
 * Adapts a per-entry content-type lambda into an index-based lookup over unified history entries.
 */
package com.ixnonex.aniverse.ui.components

private class OttUnifiedContentTypeFunction(
    private val contentType: (UnifiedHistoryEntry) -> Any?,
    private val items: List<UnifiedHistoryEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
