/*
 * Holds a position offset and a scale factor for each of eight HUD controls, with zero offsets and
 * a scale of 1 as defaults.
 */
package com.ixnonex.aniverse.player

/**
 * Every field has a default, so HudLayoutConfig() needs no arguments. Being a data class, single
 * values change through copy() with named fields, and equality compares all 24 values.
 */
data class HudLayoutConfig(
    val lockDeltaX: Float = 0f,
    val lockDeltaY: Float = 0f,
    val lockScale: Float = 1f,
    
    val playPauseDeltaX: Float = 0f,
    val playPauseDeltaY: Float = 0f,
    val playPauseScale: Float = 1f,
    
    val rewindDeltaX: Float = 0f,
    val rewindDeltaY: Float = 0f,
    val rewindScale: Float = 1f,
    
    val forwardDeltaX: Float = 0f,
    val forwardDeltaY: Float = 0f,
    val forwardScale: Float = 1f,
    
    val prevEpDeltaX: Float = 0f,
    val prevEpDeltaY: Float = 0f,
    val prevEpScale: Float = 1f,
    
    val nextEpDeltaX: Float = 0f,
    val nextEpDeltaY: Float = 0f,
    val nextEpScale: Float = 1f,
    
    val topBarDeltaX: Float = 0f,
    val topBarDeltaY: Float = 0f,
    val topBarScale: Float = 1f,
    
    val seekbarDeltaX: Float = 0f,
    val seekbarDeltaY: Float = 0f,
    val seekbarScale: Float = 1f
)
