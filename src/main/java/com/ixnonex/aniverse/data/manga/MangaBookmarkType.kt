/*
 * Lists the three levels a manga bookmark can mark: series, chapter or page.
 */
package com.ixnonex.aniverse.data.manga

enum class MangaBookmarkType {
    SERIES,
    CHAPTER,
    PAGE,
}
