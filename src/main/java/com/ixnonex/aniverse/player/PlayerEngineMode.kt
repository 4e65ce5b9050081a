package com.ixnonex.aniverse.player

/** How a stream is shown: ExoPlayer on the stream URL, or the provider's embed page. */
enum class PlayerEngineMode {
    NATIVE_EXO,
    IFRAME_FALLBACK
}
