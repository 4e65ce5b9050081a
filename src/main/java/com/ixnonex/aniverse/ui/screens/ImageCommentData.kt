/*
 * Pairs an image URL with its comment text as one immutable value.
 */
package com.ixnonex.aniverse.ui.screens

data class ImageCommentData(
    val url: String,
    val comment: String
)
