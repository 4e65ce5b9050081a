/*
 * Lists the seek icon styles, each paired with a display name.
 */
package com.ixnonex.aniverse.player

enum class SeekIconStyle(val displayName: String) {
    DEFAULT("Curved 10s Counter"),
    CHEVRONS("Double Chevrons"),
    ROCKETS("Speed Rockets"),
    MINIMAL_ARROWS("Minimal Step")
}
