package com.ixnonex.aniverse.player

/**
 * Icon styles for the player lock button.
 */
enum class LockIconStyle(val displayName: String) {
    /**
     * displayName is the label shown for each lock icon choice.
     */
    SLEEK_PADLOCK("Sleek Padlock"),
    HEX_KEY("Cyber Hex Key"),
    TECH_SHIELD("Aegis Shield"),
    MINIMAL_RING("Minimalist Ring")
}
