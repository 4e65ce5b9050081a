/*
 * Lists five loading-indicator animation styles, each pairing a display name with a description
 * string.
 */
package com.ixnonex.aniverse.player

/**
 * Animation styles for the HUD loading indicator.
 */
enum class LoadingBarStyle(val displayName: String, val description: String) {
    ZENKAI_FLAME("Zenkai Aura Flame", "Fiery pulsating white energy rings"),
    NEON_PULSE("Neon Pulse", "High-glow orbital energy core with particle sweep"),
    CYBER_WAVE("Cyber Matrix Ring", "High-tech rotating segmented radar ring"),
    MINIMAL_ARC("Minimalist Arc", "Ultra sleek smooth single-stroke arc"),
    /**
     * valueOf() matches names exactly, so renaming an entry breaks lookups by its old name string.
     */
    QUANTUM_DOTS("Quantum Orbit", "Tri-particle spring orbital cluster")
}
