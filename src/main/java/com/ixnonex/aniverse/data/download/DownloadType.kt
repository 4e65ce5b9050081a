/*
 * Media kinds a download can belong to: anime, novel or manga.
 */
package com.ixnonex.aniverse.data.download

enum class DownloadType {
    ANIME,
    NOVEL,
    MANGA
}
