/*
 * Holds one release's tag, name, notes, date and optional download link.
 */
package com.ixnonex.aniverse.ui.screens

data class ZenkaiRelease(
    val tag: String,
    val name: String,
    val body: String,
    val date: String,
    val downloadUrl: String?
)
