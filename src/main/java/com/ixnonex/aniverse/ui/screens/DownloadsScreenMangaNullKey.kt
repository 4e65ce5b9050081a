package com.ixnonex.aniverse.ui.screens

// Default content type for every manga item: none.
internal object DownloadsScreenMangaNullKey : (Any?) -> Any? {
    /**
     * The argument is never read; every input, null included, yields null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
