/*
 * Defines three settings-icon choices, each with a readable display label.
 */
package com.ixnonex.aniverse.player

enum class SettingsIconStyle(val displayName: String) {
    GEAR("Precision Gear"),
    SLIDERS("Mixing Console"),
    WAVES("Tech Waves")
}
