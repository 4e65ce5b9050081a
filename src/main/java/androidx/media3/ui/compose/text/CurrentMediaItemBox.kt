package androidx.media3.ui.compose.text

import androidx.compose.runtime.Composable
import androidx.media3.common.Player
import androidx.media3.ui.compose.state.CurrentMediaItemState
import androidx.media3.ui.compose.state.rememberCurrentMediaItemState

/**
 * A composable function that provides access to the current media item state of the player.
 * This function can be used within a Composable context to observe changes to the current
 * media item being played by the player.
 *
 * @param content rendering lambda that receives the remembered current media item state.
 */
@Composable
fun CurrentMediaItemBox(
    player: Player?,
    content: @Composable (CurrentMediaItemState) -> Unit,
) {
    // The state comes from rememberCurrentMediaItemState, so it survives recomposition; a null
    // player is passed through unchanged.
    content(rememberCurrentMediaItemState(player))
}
