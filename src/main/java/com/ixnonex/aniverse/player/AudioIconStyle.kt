/*
 * A fixed set of audio icon choices, each with a display name.
 */
package com.ixnonex.aniverse.player

enum class AudioIconStyle(val displayName: String) {
    MUSIC_NOTE("Musical Note"),
    HEADPHONES("Studio Headphones"),
    SOUND_WAVES("Graphic Equalizer")
}
