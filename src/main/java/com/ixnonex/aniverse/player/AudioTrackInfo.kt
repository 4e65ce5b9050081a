/*
 * Describes one audio track, located by its group and track index.
 */
package com.ixnonex.aniverse.player

data class AudioTrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String,
    val isSelected: Boolean
)
