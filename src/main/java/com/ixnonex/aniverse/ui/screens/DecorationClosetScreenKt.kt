/*
 * Supplies small stateless composables used as slot content: two icons, three button labels that
 * need a RowScope receiver, and a circular swatch. None holds state, so they can be called in any
 * order.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.OttTextMuted

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives screen
 * readers a label.
 */
@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}

/**
 * Tinted with the muted theme color rather than the white used by the back icon.
 */
@Composable
internal fun ResetPreviewIcon() {
    Icon(Icons.Default.Close, contentDescription = "Reset Preview", tint = OttTextMuted)
}

// Placeholder content that draws nothing.
@Composable
internal fun EmptyContent() {
}

/**
 * The RowScope receiver limits calls to row content such as a button's label slot, though no scope
 * member is used.
 */
@Composable
internal fun RowScope.ResetButtonLabel() {
    Text(
        text = "Reset",
        fontSize = 12.sp
    )
}

/**
 * Same 12sp size as the Reset label, but bold to stand out.
 */
@Composable
internal fun RowScope.SaveAllButtonLabel() {
    Text(
        text = "Save All",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Clip comes before background so the fill is drawn only inside the circle, and fillMaxSize makes
 * the swatch take the parent's full size.
 */
@Composable
internal fun CircleSwatch() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(Color(0xFF2E3440))
    )
}

/**
 * Sets white explicitly instead of inheriting the surrounding content color as the other labels
 * do.
 */
@Composable
internal fun RowScope.EquipButtonLabel() {
    Text(
        text = "Equip",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
