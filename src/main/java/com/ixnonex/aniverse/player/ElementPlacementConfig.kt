package com.ixnonex.aniverse.player

/** Placement settings for the player's overlay elements. */
data class ElementPlacementConfig(
    val lockAnchor: LockScreenAnchor = LockScreenAnchor.TOP_LEFT,
    val lockCustomXFraction: Float = 0.03f,
    val lockCustomYFraction: Float = 0.05f,
    val centerLayout: CenterControlsLayout = CenterControlsLayout.STANDARD_5,
    val centerScale: Float = 1.0f,
    val centerOffsetY: Float = 0f,
    val showEpisodeSubtitle: Boolean = true,
    val seekbarHeightDp: Float = 3.5f
)
