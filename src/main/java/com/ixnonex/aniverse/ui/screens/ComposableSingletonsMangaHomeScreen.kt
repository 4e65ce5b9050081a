/*
 * Holds fixed composable lambdas that each draw one piece of search or toolbar UI: placeholder
 * text, a search icon, a clear icon and a downloads icon. They take no parameters and read only
 * fixed colors and theme values, so each draws the same content every time it is called.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottPrimary

/**
 * Each val is set once when the object is first used, so callers keep passing the same lambda
 * instance. The search icon has a null contentDescription, which leaves it unannounced by
 * accessibility services, while the clear and downloads icons carry labels.
 */
internal object ComposableSingletonsMangaHomeScreen {

    /**
     * Search placeholder text.
     */
    internal val lambdaNeg443617211: @Composable () -> Unit = {
        Text("Search manga, manhwa, manhua...", color = Color.Gray, fontSize = 13.sp)
    }

    /**
     * Search icon.
     */
    internal val lambda135148934: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = ottPrimary)
    }

    /**
     * Clear icon.
     */
    internal val lambda636566848: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "Clear", modifier = Modifier.size(18.dp), tint = Color.White)
    }

    /**
     * Downloads icon.
     */
    internal val lambdaNeg1217505531: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DownloadDone,
            contentDescription = "Downloads",
            modifier = Modifier.size(20.dp),
            tint = ottAccentGold
        )
    }
}
