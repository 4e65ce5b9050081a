/*
 * Lists the two reader layouts: vertical webtoon and horizontal paged.
 */
package com.ixnonex.aniverse.data.manga

enum class MangaReaderMode {
    VERTICAL_WEBTOON,
    HORIZONTAL_PAGED
}
