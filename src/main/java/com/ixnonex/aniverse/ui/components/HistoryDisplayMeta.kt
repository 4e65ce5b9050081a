/*
 * Holds the title, subtitle, optional cover URL, type badge with color, and progress value for one
 * history entry.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.ui.graphics.Color

internal data class HistoryDisplayMeta(
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val typeBadge: String,
    val badgeColor: Color,
    val progressFloat: Float
)
