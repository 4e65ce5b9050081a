package com.ixnonex.aniverse.service

import androidx.media3.common.Player

/**
 * The player on screen, shared with PlayerNotificationService while playback goes on in the
 * background; detach() drops it when the player screen leaves.
 */
object ActivePlayerHolder {
    @Volatile
    var player: Player? = null

    fun detach() {
        player = null
    }
}
