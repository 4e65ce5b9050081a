/*
 * Lists the supported novel sites with an id, label and base URL, and maps an id back to its
 * constant through fromId.
 */
package com.ixnonex.aniverse.data.novel

enum class NovelSource(
    val id: String,
    val displayName: String,
    val baseUrl: String,
    val isLightNovelFocused: Boolean = false
) {
    NOVEL_FULL("novelfull", "NovelFull", "https://novelfull.com", isLightNovelFocused = true),
    NOVEL_FIRE("novelfire", "NovelFire", "https://novelfire.net", isLightNovelFocused = false),
    WEB_NOVEL("webnovel", "WebNovel", "https://m.webnovel.com", isLightNovelFocused = false);

    companion object {
        /**
         * Ids match case-insensitively, so "WebNovel" gives WEB_NOVEL; null, blank or unknown ids
         * fall back to NOVEL_FULL.
         */
        fun fromId(id: String?): NovelSource {
            if (id.isNullOrBlank()) return NOVEL_FULL
            return when {
                id.equals("novelfire", ignoreCase = true) -> NOVEL_FIRE
                id.equals("webnovel", ignoreCase = true) -> WEB_NOVEL
                else -> NOVEL_FULL
            }
        }
    }
}
