/*
 * Keeps two stored composable lambdas, a menu icon and a search icon, both white and 20.dp, built
 * once as object fields and passed into icon slots.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the OTT components.
object `ComposableSingletons$OTTComponentsKt` {
    /**
     * The description names the action, opening the navigation menu, so screen readers announce
     * what a tap does.
     */
    internal val menuIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Menu, contentDescription = "Open Navigation Menu", modifier = Modifier.size(20.dp), tint = Color.White) }

    /**
     * Same size and tint as menuIcon, so the two icons match.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Search Anime", modifier = Modifier.size(20.dp), tint = Color.White) }
}
