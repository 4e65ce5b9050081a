package com.ixnonex.aniverse.player

import androidx.media3.common.Player

/**
 * Seeks kept inside the media, and the playing state the controls show.
 */
object PlayerPlaybackPlugin {

    fun seekTo(player: Player?, positionMs: Long) {
        if (player == null) return
        val duration = player.duration
        player.seekTo(if (duration > 0L) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L))
    }

    fun seekBy(player: Player, deltaMs: Long) = seekTo(player, player.currentPosition + deltaMs)

    /** Playing, or about to play: playWhenReady set on a prepared player that has not ended (buffering included). */
    fun isPlayingOrIntended(player: Player): Boolean =
        player.isPlaying || (player.playWhenReady && player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED)
}
