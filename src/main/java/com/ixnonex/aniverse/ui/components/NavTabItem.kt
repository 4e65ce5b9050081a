/*
 * Pairs a navigation route with the icon and label for its tab.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavTabItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
