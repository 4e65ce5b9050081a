package com.ixnonex.aniverse.ui.screens

// 歷史列表 items 的預設 contentType（恆為 null）
internal object WatchHistoryItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
