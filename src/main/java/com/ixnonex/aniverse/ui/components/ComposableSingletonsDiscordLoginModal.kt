/*
 * Supplies white close visuals as stored composable lambdas, built once in the object so callers
 * pass the same instances into their slots.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by DiscordLoginModal.
object `ComposableSingletons$DiscordLoginModalKt` {
    /**
     * No size modifier, so the icon keeps the default icon size.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

    /**
     * The RowScope receiver fits row-scoped slots such as a button's content.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Close", color = Color.White) }
}
