/*
 * Lists the four states a caption can be in, including a failure state.
 */
package com.ixnonex.aniverse.player

enum class CaptionPlayStatus {
    OFF, DOWNLOADING, PLAYING, ERROR
}
