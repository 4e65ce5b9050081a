/*
 * Describes one novel; stats and rating may be null, and source defaults to "novelfire" when
 * omitted.
 */
package com.ixnonex.aniverse.data.novel

data class NovelItem(
    val slug: String,
    val title: String,
    val cover: String,
    val stats: String? = null,
    val rating: String? = null,
    val source: String = "novelfire"
)
