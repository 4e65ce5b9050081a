/*
 * Banner entry: numeric id, one filter category and URL, parsed from JSON.
 */
package com.ixnonex.aniverse.data

data class BannerItem(
    val id: Int,
    val category: String,
    val url: String
)
