/*
 * Looks up the key of the unified history entry at a given index.
 */
package com.ixnonex.aniverse.ui.components

private class OttUnifiedKeyFunction(
    private val key: (UnifiedHistoryEntry) -> Any,
    private val items: List<UnifiedHistoryEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
