package com.ixnonex.aniverse.player

/**
 * Screen positions for the player lock button.
 */
enum class LockScreenAnchor(val displayName: String) {
    TOP_LEFT("Top-Left"),
    TOP_RIGHT("Top-Right"),
    BOTTOM_LEFT("Bottom-Left"),
    BOTTOM_RIGHT("Bottom-Right"),
    TOP_CENTER("Top-Center"),
    /**
     * Unlike the fixed corners and top-center, this anchor names a freely chosen position.
     */
    CUSTOM_FREEHAND("Custom Position")
}
