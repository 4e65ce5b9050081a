/*
 * Stores three composable lambdas for a search field and its close control: a white close icon, a
 * muted placeholder and a search icon tinted with ottPrimary.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted

// Shared composable lambdas used by the profile customization components.
object `ComposableSingletons$ProfileCustomizationComponentsKt` {
    internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

    /**
     * Uses ottTextMuted at 13.sp so the hint reads as secondary to typed text.
     */
    internal val searchPlaceholder: @Composable () -> Unit = { Text(text = "Search title on AniList...", color = ottTextMuted, fontSize = 13.sp) }

    /**
     * A null description marks the icon as decorative, since the placeholder already says what the
     * field is for.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = ottPrimary) }
}
