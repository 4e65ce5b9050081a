/*
 * Declares four named phases; their ordinals follow IDLE, FORWARD, PRESENTED, BACKWARD.
 */
package com.ixnonex.aniverse.ui.animation

enum class SharedTransitionPhase {
    IDLE,
    FORWARD,
    PRESENTED,
    BACKWARD
}
