/*
 * Holds the id, display name and description of one banner effect preset.
 */
package com.ixnonex.aniverse.ui.components.decorations

data class BannerEffectPreset(
    val id: String,
    val name: String,
    val description: String,
)
