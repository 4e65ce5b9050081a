/*
 * Keeps small, fixed pieces of composable UI as fields of one singleton object: an icon, some
 * placeholder text, and button-style label rows. Each field is built once when the object
 * initialises and holds no state. Every composable that reads a field therefore gets the same
 * lambda instance on each recomposition instead of allocating a new one. The row-style fields take
 * a RowScope parameter but ignore it, and they emit their children in call order inside whatever
 * row hosts them.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

@Suppress("unused")
internal object ComposableSingletonsBrowseScreen {

    /**
     * The back icon has a content description so accessibility services announce it, while the
     * search icons pass null and are treated as decoration.
     */
    @JvmField
    val `lambda1770868475`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

    @JvmField
    val `lambda1920547884`: @Composable () -> Unit = {
        // Muted theme colour at 13 sp, so the hint reads as placeholder text.
        Text("Search anime...", color = ottTextMuted, fontSize = 13.sp)
    }

    @JvmField
    val `lambda1063897741`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = ottTextSecondary
        )
    }

    @JvmField
    val `lambda409386105`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            modifier = Modifier.size(17.dp),
            tint = ottTextSecondary
        )
    }

    @JvmField
    val `lambda1981410549`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, null, Modifier.size(16.dp), Color.White)
        // The 4 dp gap separates icon and label; the order of these three calls fixes their
        // left-to-right order in the row.
        Spacer(Modifier.width(4.dp))
        Text("Search", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val `lambda509044466`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, tint = Color.Black)
        Spacer(Modifier.width(6.dp))
        Text("Retry", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val `lambda744496849`: @Composable RowScope.() -> Unit = {
        Text("Reset Filters")
    }
}
