/*
 * Holds a single stored composable lambda that draws a white 16.dp close icon, matching the one
 * used by the download options sheet.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by OttNavDrawer.
object `ComposableSingletons$OttNavDrawerKt` {
    /**
     * The "Close" description lets screen readers name the control.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp), tint = Color.White) }
}
