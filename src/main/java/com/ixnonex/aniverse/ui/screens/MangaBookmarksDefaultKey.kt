package com.ixnonex.aniverse.ui.screens

// Returns null for every item.
object MangaBookmarksDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every input, including null, yields null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
