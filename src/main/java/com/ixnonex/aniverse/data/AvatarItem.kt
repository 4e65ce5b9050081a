/*
 * Avatar entry: numeric id, filter tags and URL, as parsed from JSON.
 */
package com.ixnonex.aniverse.data

data class AvatarItem(
    val id: Int,
    val tags: List<String>,
    val url: String
)
