/*
 * Holds one entry of a chapter list; the number and release time are optional text.
 */
package com.ixnonex.aniverse.data.novel

data class NovelChapter(
    val slug: String,
    val title: String,
    val number: String? = null,
    val releaseTime: String? = null
)
