/*
 * Keeps fixed pieces of Compose content as top-level lambda values: button labels, icons,
 * text-field labels, a stat card, a dialog title and a list footer. Each value is created once
 * when the file's class is initialized, so a call site that passes one reuses the same lambda
 * object. The receiver type decides which slot a lambda fits: RowScope for button-style content
 * rows, LazyItemScope for a lazy list item, and none for label and icon slots. No state is shared.
 * Only statCard takes arguments; the rest draw constant text, icons and colors.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted

// Shared @Composable lambdas used as slots throughout ProfileScreen.

internal val editProfileButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, null, Modifier.size(13.dp), Color.White)
    Spacer(Modifier.width(6.dp))
    Text("Edit Profile", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

internal val signInButtonContent: @Composable RowScope.() -> Unit = {
    Text("Sign In", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * The caller's modifier comes first in the chain, so any size or weight it sets applies to the
 * outer box. The clip and border then use the same 14dp shape so the fill and outline share
 * corners. Padding comes last, so it lands inside the border.
 */
internal val statCard: @Composable (Int, String, Modifier) -> Unit = { count, label, mod ->
    Column(
        modifier = mod
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x12FFFFFF))
            .border(1.dp, Color(0x1EFFFFFF), RoundedCornerShape(14.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The count is shown with toString, so 42 renders as "42" and a negative value keeps its
        // minus sign.
        Text(
            text = count.toString(),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = Color(0xFF94A3B8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * These three slots have no parameters and read no state, so they always draw the same
 * placeholder, leading icon and trailing icon.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search username to manage roles...", color = ottTextMuted, fontSize = 12.sp)
}

/**
 * A null content description makes the icon decorative, so accessibility services do not announce
 * it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, Modifier.size(18.dp), Color(0xFFF59E0B))
}

internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, null, Modifier.size(16.dp), Color(0xFF94A3B8))
}

/**
 * With a LazyItemScope receiver, this can only be invoked inside a lazy list item, for example as
 * the content of item.
 */
internal val versionFooter: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The version text is a literal, so it must be edited here by hand to change.
        Text("ZENKAI • v1.5.3", color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("Crafted for Otakus", color = Color(0xFF475569), fontSize = 10.sp)
    }
}

internal val understandButtonContent: @Composable RowScope.() -> Unit = {
    Text("I Understand", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * No color or size is set on these labels, so they take the styling that the surrounding text
 * field provides.
 */
internal val displayNameLabel: @Composable () -> Unit = { Text("Display Name") }

internal val usernameLabel: @Composable () -> Unit = { Text("Username") }

internal val bioLabel: @Composable () -> Unit = { Text("Bio") }

/**
 * Unlike the search icons, these icons carry content descriptions, so screen readers announce
 * them.
 */
internal val changeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, "Change", Modifier.size(18.dp), ottPrimary)
}

internal val removeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Remove", Modifier.size(18.dp), Color(0xFFFF6B6B))
}

/**
 * Despite the RowScope receiver, it wraps its own Row, so the icon and text stay vertically
 * centered whatever alignment the outer row uses.
 */
internal val searchPickRowContent: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp), ottPrimary)
        Spacer(Modifier.width(8.dp))
        Text("Search & Pick Favorite Anime", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

internal val saveChangesButtonContent: @Composable RowScope.() -> Unit = {
    Text("Save Changes", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

internal val equipButtonContent: @Composable RowScope.() -> Unit = {
    Text("Equip", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Only the color is set, so the font size and weight come from the surrounding text style.
 */
internal val okButtonContent: @Composable RowScope.() -> Unit = { Text("OK", color = Color.White) }

internal val uploadNoticeTitle: @Composable () -> Unit = {
    Text("Upload Notice", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
