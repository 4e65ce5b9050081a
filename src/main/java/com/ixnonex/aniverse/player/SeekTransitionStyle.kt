/*
 * Lists five seek-transition animation choices, each paired with a human-readable label.
 */
package com.ixnonex.aniverse.player

enum class SeekTransitionStyle(val displayName: String) {
    CHEVRON_SWEEP("Smooth Chevrons"),
    CYBER_PULSE("Cyber Radar Pulse"),
    BLADE_SLASH("Blade Slash"),
    PIXEL_STEP("Pixel Step"),
    MINIMAL_DOT("Minimalist Dot")
}
