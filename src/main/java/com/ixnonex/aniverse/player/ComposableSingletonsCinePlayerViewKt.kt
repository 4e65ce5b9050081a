/*
 * Holds fixed Compose content blocks, mostly Material icons plus a few short labels, as properties
 * of one object, so each lambda is created once and the same instance is reused wherever it is
 * referenced. Most take no parameters and draw one icon at a set size and tint. Three need a
 * receiver scope (RowScope, AnimatedVisibilityScope, AnimatedContentScope), so they can only be
 * invoked inside the matching layout or animation. None read or keep state; the only input is the
 * Boolean passed to the play/pause lambda.
 */
package com.ixnonex.aniverse.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted

internal object ComposableSingletonsCinePlayerViewKt {
    /**
     * Gray tint at 16dp sets this close icon apart from the white close icons further down.
     */
    internal val lambdaNeg81591168: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close", Modifier.size(16.dp), Color.Gray)
    }
    /**
     * The RowScope receiver means it can only be used in a slot that lays its content out as a
     * row.
     */
    internal val lambda1606571510: @Composable RowScope.() -> Unit = {
        Text("Stay", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * The AnimatedVisibilityScope receiver lets it serve as AnimatedVisibility content, which is
     * drawn only while that visibility is true.
     */
    internal val lambdaNeg1860421419: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tinted with the theme colour ottPrimary, while the label beside it stays white.
            Icon(Icons.Filled.FastForward, "2X Speed", Modifier.size(18.dp), ottPrimary)
            // A black shadow at 85% alpha, offset by 1 on each axis and blurred by 4, keeps the
            // white text legible over light backgrounds.
            Text(
                "2X Speed",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.5.sp,
                style = LocalTextStyle.current.copy(
                    shadow = Shadow(Color.Black.copy(alpha = 0.85f), Offset(1.0f, 1.0f), 4.0f)
                )
            )
        }
    }
    internal val lambdaNeg1660903708: @Composable () -> Unit = {
        Icon(Icons.Filled.PictureInPictureAlt, "Picture in Picture", Modifier.size(19.dp), Color.White)
    }
    /**
     * Receives the target state from AnimatedContent; for example, playing = true shows the Pause
     * icon described as "Pause", and false shows PlayArrow described as "Play".
     */
    internal val lambda1135780699: @Composable AnimatedContentScope.(Boolean) -> Unit = { playing ->
        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play", Modifier.size(36.dp), Color.White)
    }
    internal val lambdaNeg1666838909: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close", Modifier.size(15.dp), Color.White)
    }
    /**
     * Uses the muted theme tint and the smallest size here, 14dp.
     */
    internal val lambdaNeg830585918: @Composable () -> Unit = {
        Icon(Icons.Filled.Clear, "Clear", Modifier.size(14.dp), ottTextMuted)
    }
    /**
     * The close icons here differ only in size (15, 16 or 18dp) and tint.
     */
    internal val lambdaNeg1810015313: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close", Modifier.size(16.dp), Color.White)
    }
    internal val lambda1975514322: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close", Modifier.size(18.dp), Color.White)
    }
    internal val lambda881246433: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "Back", Modifier.size(18.dp), Color.White)
    }
    internal val lambdaNeg2011350787: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close", Modifier.size(18.dp), Color.White)
    }
}
