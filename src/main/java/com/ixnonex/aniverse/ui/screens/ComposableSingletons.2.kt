/*
 * Holds fixed pieces of composable content: white back-arrow icons, bold button labels, a
 * secondary-colored "Dismiss" label and a "Download Failed" title row with an error icon. Each is
 * a stored lambda value, not a function, so it is built once and then shared wherever it is
 * passed.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Object properties are initialized once, so each lambda keeps the same instance across
 * recompositions and is stable when passed as a parameter.
 */
internal object PlayerScreenSingletons {
    val lambda717875615: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack, "Back",
            modifier = Modifier.size(18.dp), tint = Color.White
        )
    }
    /**
     * Draws the same 18dp white back arrow as the lambda above it.
     */
    val lambdaNeg991264525: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack, "Back",
            modifier = Modifier.size(18.dp), tint = Color.White
        )
    }
    /**
     * The RowScope receiver lets these labels fill row-scoped content slots, such as the content
     * parameter of Material3 buttons.
     */
    val lambdaNeg1775554704: @Composable RowScope.() -> Unit = {
        Text(
            "Go Back", fontWeight = FontWeight.Bold
        )
    }
    val lambda1302939607: @Composable RowScope.() -> Unit = {
        Text(
            "Retry", fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
    }
    val lambda1569666455: @Composable RowScope.() -> Unit = {
        Text(
            "Try Another Server", color = Color.White, fontWeight = FontWeight.Bold
        )
    }
    val lambda1416959526: @Composable RowScope.() -> Unit = {
        Text(
            "Dismiss", color = ottTextSecondary
        )
    }
    /**
     * The icon and title sit 8dp apart and are centered on one vertical line.
     */
    val lambda1840395691: @Composable () -> Unit = {
        Row(
            modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(
                8.dp
            ), verticalAlignment = Alignment.CenterVertically
        ) {
            // The null description makes screen readers skip the icon; the text beside it carries
            // the message.
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFF5252),
            )
            Text(
                "Download Failed", color = Color.White, fontWeight = FontWeight.Bold
            )
        }
    }
}
