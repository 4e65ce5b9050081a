/*
 * Stateless Compose fragments for a direct chat screen: icons, button labels, dialog headers,
 * placeholder hints and a bottom sheet drag handle. Each function only draws fixed text or an
 * icon, so callers pass them into the slots of Material3 dialogs, sheets, text fields and buttons.
 * The grey 0xFF94A3B8 marks secondary elements throughout, and 20.dp or 14.dp sets icon size by
 * role.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DirectChatBackIcon() {
    // The AutoMirrored arrow flips in right-to-left layouts, so it points the right way without
    // extra code.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
}

@Composable
fun CancelReplyIcon() {
    // The four close icons differ only in contentDescription, which screen readers announce, so
    // each description must stay distinct to tell the actions apart.
    Icon(Icons.Filled.Close, contentDescription = "Cancel reply", modifier = Modifier.size(14.dp), tint = Color(0xFF94A3B8))
}

@Composable
fun RemoveAnimeIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Remove Anime", modifier = Modifier.size(14.dp), tint = Color(0xFF94A3B8))
}

@Composable
fun RemoveGifIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Remove GIF", modifier = Modifier.size(14.dp), tint = Color(0xFF94A3B8))
}

@Composable
fun RemoveImageIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Remove Image", modifier = Modifier.size(14.dp), tint = Color(0xFF94A3B8))
}

@Composable
fun RowScope.AttachButtonText() {
    Text("Attach", color = Color.Black, fontWeight = FontWeight.Bold)
}

@Composable
fun RowScope.CancelButtonText() {
    Text("Cancel", color = Color(0xFF94A3B8))
}

@Composable
fun AttachHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription marks the icon as decorative, because the text beside it
        // already names the action.
        Icon(Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF38BDF8))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Attach Image URL", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AttachPlaceholder() {
    // Shown as hint text only; it is not a default value for the field.
    Text("https://example.com/image.jpg", color = Color.Gray, fontSize = 12.sp)
}

// Intentionally renders nothing.
@Composable
fun DirectChatEmptyContent() {
}

@Composable
fun RowScope.CloseButtonContent() {
    Text("Close", color = Color(0xFF94A3B8))
}

@Composable
fun MessageActionsTitle() {
    Text("Message Actions", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun RowScope.DeleteButtonContent() {
    Text("Delete", color = Color.White, fontWeight = FontWeight.Bold)
}

@Composable
fun DeleteConfirmHeader() {
    Text("Delete Message", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun DeleteConfirmBody() {
    Text("Are you sure you want to delete this message? This action cannot be undone.", color = Color(0xFF94A3B8), fontSize = 13.sp)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetDragHandle() {
    // Alpha 0x40 is 64 of 255, so the handle is white at about a quarter opacity.
    BottomSheetDefaults.DragHandle(color = Color(0x40FFFFFF))
}

@Composable
fun SearchPlaceholder() {
    Text("Search anime by title...", color = Color.Gray, fontSize = 13.sp)
}

@Composable
fun SearchHeaderIcon() {
    // With no size modifier this icon takes Material's default 24.dp, larger than the other icons
    // here.
    Icon(Icons.Filled.Search, contentDescription = null, tint = Color.Gray)
}
