/*
 * Holds the values for one star particle: position, radius, phase offset and whether it has
 * spikes.
 */
package com.ixnonex.aniverse.ui.components

internal data class StarParticle(
    val relX: Float,
    val relY: Float,
    val radius: Float,
    val phaseOffset: Float,
    val hasSpikes: Boolean
)
