/*
 * Holds a URL, title and comment text; equality compares all three.
 */
package com.ixnonex.aniverse.ui.screens

data class GifCommentData(
    val url     : String,
    val title   : String,
    val comment : String,
)
