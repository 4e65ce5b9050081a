package com.ixnonex.aniverse.ui.screens

// Default content type for every anime item: none.
internal object DownloadsScreenAnimeNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so any item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
