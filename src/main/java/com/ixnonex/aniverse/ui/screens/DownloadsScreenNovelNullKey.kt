package com.ixnonex.aniverse.ui.screens

// Default content type for every novel item: none.
internal object DownloadsScreenNovelNullKey : (Any?) -> Any? {
    /**
     * Returns null for every input, null included, without reading it.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
