/*
 * Pairs an avatar URL string with a category label, compared by value.
 */
package com.ixnonex.aniverse.ui.screens

data class Avatar(
    val url: String,
    val category: String
)
