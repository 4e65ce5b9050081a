package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the static composable lambdas used by [NovelDetailScreen].
 */
internal object ComposableSingletonsNovelDetailScreen {

    /** Stable lambda for retry button label. */
    internal val lambda2129063823: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Retry", fontWeight = FontWeight.Bold)
    }

    /** Stable lambda for back icon. */
    internal val lambdaNeg421441748: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), tint = Color.White)
    }

    /** Stable lambda for share icon. */
    internal val lambda327874576: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Share", Modifier.size(18.dp), tint = Color.White)
    }
}
