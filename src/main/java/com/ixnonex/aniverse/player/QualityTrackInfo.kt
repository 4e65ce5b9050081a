/*
 * Carries one quality track's group and track indices, height, bitrate, label and selection flag.
 */
package com.ixnonex.aniverse.player

data class QualityTrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val height: Int,
    val bitrate: Int,
    val label: String,
    val isSelected: Boolean
)
