/*
 * Names the three kinds of decoration an item can be.
 */
package com.ixnonex.aniverse.data.decorations

enum class DecorationType {
    AVATAR_FRAME,
    AVATAR_OVERLAY,
    TEXT_EFFECT
}
