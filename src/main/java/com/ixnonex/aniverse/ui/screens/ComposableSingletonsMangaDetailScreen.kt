package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the static composable lambdas used by [MangaDetailScreen].
 */
internal object ComposableSingletonsMangaDetailScreen {

    /** Stable lambda for static text label. */
    internal val lambda596116838: @Composable RowScope.() -> Unit = { 
        Text("Go Back", fontWeight = FontWeight.Bold) 
    }

    /** Stable lambda for static text label. */
    internal val lambdaNeg895476735: @Composable RowScope.() -> Unit = { 
        Text("Load More Chapters (+50)", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) 
    }

    /** Stable lambda for back icon. */
    internal val lambdaNeg951830308: @Composable () -> Unit = { 
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), tint = Color.White) 
    }

    /** Stable lambda for share icon. */
    internal val lambda42092920: @Composable () -> Unit = { 
        Icon(Icons.Default.Share, "Share", Modifier.size(18.dp), tint = Color.White) 
    }
}
