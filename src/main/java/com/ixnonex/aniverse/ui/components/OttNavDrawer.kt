/*
 * OttNavDrawer shows a modal bottom sheet of app sections only while isOpen is true; it keeps no
 * open or closed state of its own, so the caller owns isOpen and clears it through onClose. Each
 * section is a DrawerNavItem row whose click closes the sheet and then hands a fixed route string
 * to onNavigate. Below the sections comes a community block built from ZenkaiCommunityRow.
 * DrawerNavItem styles one row as an icon disc, a title with a subtitle, and a trailing arrow.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * onClose runs on every exit path and before every navigation, and onNavigate gets one of seven
 * route strings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OttNavDrawer(
    isOpen: Boolean,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit
) {
    // Returning early drops the whole sheet, with its remembered state, from composition, so each
    // reopen starts from a fresh sheet state.
    if (!isOpen) return
    val context = LocalContext.current

    // With skipPartiallyExpanded set to true the sheet has no half-open stop: it opens straight to
    // expanded, and a downward swipe goes straight to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With dragHandle set to null, the only visible ways out are the close button, a downward
    // swipe and a tap outside. All of them end in onClose, which the caller must use to set
    // isOpen to false, or the sheet reappears on the next recomposition.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Color(0xF50D1018),
        contentColor = Color.White,
        dragHandle = null
    ) {
        // The sheet has no scroll container, so every row below has to fit in the expanded sheet's
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the logo to the start edge and the close button to the end edge,
            // whatever the sheet width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ZenkaiLogo(logoSize = 22)
                // The modifier order matters: the size is fixed at 34dp first, and clip comes
                // before background so the faint white fill is drawn as a circle, not a square.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color(0x18FFFFFF)),
                    content = `ComposableSingletons$OttNavDrawerKt`.closeIcon
                )
            }

            Spacer(Modifier.height(18.dp))

            // The section labels share one small, heavy, letter-spaced style in the secondary text
            // colour, which sets them apart from the white row titles.
            Text(
                "EXPLORE & SECTIONS",
                color = ottTextSecondary,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(8.dp))

            // Each item calls onClose before onNavigate, so the caller clears isOpen before the
            // route change. The route strings must match the destinations the caller's onNavigate
            // accepts. An unknown string is passed through unchecked.
            DrawerNavItem(
                icon = Icons.Default.Explore,
                title = "Browse Catalog",
                subtitle = "Filter anime by genres, seasons & year",
                onClick = {
                    onClose()
                    onNavigate("browse")
                }
            )

            DrawerNavItem(
                icon = Icons.Default.Schedule,
                title = "Airing Schedule",
                subtitle = "Weekly broadcast calendar & release times",
                onClick = {
                    onClose()
                    onNavigate("airing")
                }
            )

            DrawerNavItem(
                icon = Icons.Default.Bookmark,
                title = "Watchlist & Library",
                subtitle = "Saved anime, manga & light novels",
                onClick = {
                    onClose()
                    onNavigate("watchlist")
                }
            )

            DrawerNavItem(
                icon = Icons.Default.DownloadDone,
                title = "Offline Downloads",
                subtitle = "Read novels and manga chapters offline",
                onClick = {
                    onClose()
                    onNavigate("downloads")
                }
            )

            // This row leaves through onNavigate like the others, with the route "discord_hub",
            // and opens nothing outside the app from here.
            DrawerNavItem(
                icon = Icons.Default.Forum,
                title = "Discord Community",
                subtitle = "Join our Discord server & enable Rich Presence",
                onClick = {
                    onClose()
                    onNavigate("discord_hub")
                }
            )

            DrawerNavItem(
                icon = Icons.Default.Groups,
                title = "Watch Together",
                subtitle = "Host or join live anime sync watch rooms",
                onClick = {
                    onClose()
                    onNavigate("watchtogether")
                }
            )

            DrawerNavItem(
                icon = Icons.Default.Person,
                title = "Profile & Settings",
                subtitle = "Display themes, playback and preferences",
                onClick = {
                    onClose()
                    onNavigate("profile")
                }
            )

            // This gap is a little smaller than the 18dp under the header, and it separates the
            // section list from the community block.
            Spacer(Modifier.height(14.dp))

            Text(
                "OFFICIAL COMMUNITY",
                color = ottTextSecondary,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(8.dp))

            // The community row is passed no onClose or onNavigate, so nothing here closes the
            // sheet when that row is used.
            ZenkaiCommunityRow(
                telegramUrl = "https://t.me/example_channel",
                discordUrl = "https://discord.gg/example-invite"
            )
            
            // The bottom spacer keeps the community row off the sheet's lower edge.
            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * The row adds no state; onClick is the only behaviour, and the drawer's lambdas supply the
 * close-then-navigate order.
 */
@Composable
private fun DrawerNavItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The outer 3dp padding comes first, so it forms a gap between rows that is not clickable.
    // Clip, then background, border and clickable keep the fill, outline and ripple inside the
    // 14dp rounded shape. The inner padding comes last, so the whole padded area answers taps. As
    // ARGB, 0x10FFFFFF is white at 16/255 alpha, about 6%, and the 0x18 border is about 9%.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x10FFFFFF))
            .border(0.8.dp, Color(0x18FFFFFF), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 36dp circle holds the 18dp icon centred inside it, which leaves 9dp of tinted ring on
        // each side.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            // A null content description marks the icon as decorative; the title text next to it
            // carries the meaning.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon disc, the spacer and
        // the arrow. A long subtitle therefore wraps inside the column instead of pushing the
        // arrow off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitle,
                color = ottTextSecondary,
                fontSize = 11.sp
            )
        }
        // The auto-mirrored arrow flips in right-to-left layouts so it keeps pointing forward, and
        // its 0x60 alpha keeps it dimmer than the title.
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            null,
            modifier = Modifier.size(14.dp),
            tint = Color(0x60FFFFFF)
        )
    }
}
