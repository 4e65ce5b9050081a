/*
 * Describes one subtitle track by group and track index, label, language and selection.
 */
package com.ixnonex.aniverse.player

data class SubtitleTrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String,
    val isSelected: Boolean
)
