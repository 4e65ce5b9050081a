/*
 * Holds fixed, stateless composable fragments, such as a rounded handle bar, close and clear
 * icons, a GIF search hint and a search icon, as fields of one singleton object. Each field is
 * created once with the object, so hosting composables reuse one lambda instance across
 * recompositions. None of them take parameters, so every colour and size is fixed inside its block
 * and changing the look means editing it here.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottTextMuted

@Suppress("unused")
internal object ComposableSingletonsChatMediaHelpers {

    @JvmField
    val `lambda1995960720`: @Composable () -> Unit = {
        // Draws a 36 by 4 dp bar. The 2 dp corner radius is half the height, which fully rounds
        // the ends. Clipping before the background keeps the fill inside the rounded shape. Alpha
        // 0x33 is 51 of 255, about 20% white.
        Box(
            Modifier
                .padding(vertical = 10.dp)
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0x33FFFFFF))
        )
    }

    @JvmField
    val `lambda1328835541`: @Composable () -> Unit = {
        // Copying white at 0.7 alpha dims the close icon rather than changing its hue.
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White.copy(0.7f))
    }

    @JvmField
    val `lambda1065375444`: @Composable () -> Unit = {
        Text("Search anime GIFs via Giphy...", color = ottTextMuted, fontSize = 13.sp)
    }

    @JvmField
    val `lambda228580501`: @Composable () -> Unit = {
        // This uses a fully opaque fixed colour rather than a theme value, so theme changes do not
        // affect it.
        Icon(Icons.Default.Search, contentDescription = "Search", tint = Color(0xFFE11D48), modifier = Modifier.size(18.dp))
    }

    @JvmField
    val `lambda1378025137`: @Composable () -> Unit = {
        // The clear icon is dimmer (0.6 alpha) and smaller (16 dp) than the 18 dp search icon.
        Icon(Icons.Default.Close, contentDescription = "Clear", tint = Color.White.copy(0.6f), modifier = Modifier.size(16.dp))
    }
}
