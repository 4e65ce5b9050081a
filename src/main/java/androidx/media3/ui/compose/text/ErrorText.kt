/*
 * Remembers the player's error state and hands it to the content lambda, which chooses how to
 * render it.
 */
package androidx.media3.ui.compose.text

import androidx.compose.runtime.Composable
import androidx.media3.common.Player
import androidx.media3.ui.compose.state.ErrorState
import androidx.media3.ui.compose.state.rememberErrorState

@Composable
fun ErrorText(player: Player?, content: @Composable (ErrorState) -> Unit) {
    content(rememberErrorState(player))
}
