/*
 * Lists seventeen text effect styles; the constants carry no fields, only a name and a position.
 */
package com.ixnonex.aniverse.data.decorations

enum class TextEffectStyle {
    RGB_GLITCH,
    SHIMMER,
    BOUNCE,
    PULSE,
    HEARTBEAT,
    FROSTBITE,
    MOLTEN,
    NEON_PRISM,
    FLICKER,
    FLOW,
    PHANTOM,
    ELECTRIC,
    THUNDERSTORM,
    STARFALL,
    AURORA,
    SUPERNOVA,
    ECLIPSE
}
