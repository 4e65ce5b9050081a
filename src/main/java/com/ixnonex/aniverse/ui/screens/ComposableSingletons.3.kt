/*
 * Defines reusable composable content as top-level lambda values: a white back-arrow icon and the
 * bodies of three action buttons. The button lambdas take RowScope as their receiver, so they can
 * only be passed where a Row-based content slot, such as a Button's content, is expected. Every
 * label is bold 11.5sp, and icon-plus-label bodies put a 6dp spacer between them.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Has no receiver, so its inferred type is a plain composable lambda with no arguments.
 */
val backIconLambda = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// Button content: the lambdas below run inside a Button's RowScope
val chatButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(13.dp),
        tint = Color.White
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "Chat",
        color = Color.White,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * No tint or color is set here, so the icon and text take the enclosing content color, unlike the
 * chat body, which forces white.
 */
val promoteButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Promote to Admin", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
}

/**
 * Label only, so no icon or spacer is laid out.
 */
val demoteButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Demote from Admin", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
}
