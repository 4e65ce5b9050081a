/*
 * Holds fixed composable lambdas for a hub screen: a two-line title block, back, refresh, close
 * and open icons, a perk card section, a spacer item, and the contents of two buttons. Each is a
 * val built once, so every read returns the same lambda instance, and none takes inputs or holds
 * state. Lambdas typed on LazyItemScope fit only a lazy list item, those on RowScope only a
 * row-scoped slot such as button content, and the plain ones fit any slot. The perk section uses
 * HubCardBg and DiscordPerkRow from this package.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.ottTextMuted

// Shared composable lambdas used by the Discord hub screen.
object `ComposableSingletons$DiscordHubScreenKt` {
    // Top bar title block.
    internal val titleBlock: @Composable () -> Unit = {
        Column {
            // The Column stacks this bold 17sp white title above the smaller muted subtitle.
            Text(
                "Discord Community",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // At 11sp with the muted theme color, this line reads as secondary to the title.
            Text(
                "Official ZENKAI Server Hub",
                color = ottTextMuted,
                fontSize = 11.sp
            )
        }
    }

    /**
     * The content description gives the icon-only back control a spoken label for accessibility.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }

    /**
     * The 0.8 alpha draws refresh slightly dimmer than the fully white back and close icons.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = Color.White.copy(alpha = 0.8f)
        )
    }

    // "Why join" section with the perk card.
    internal val whyJoinSection: @Composable LazyItemScope.() -> Unit = {
        Text(
            "WHY JOIN ZENKAI DISCORD?",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(HubCardBg)
                .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Clip comes before background so the fill follows the 16dp corners, and padding comes
            // last so the 16dp inset applies inside the border. Arrangement.spacedBy puts 12dp
            // between the three rows, which share the Check icon and appear in call order.
            DiscordPerkRow(
                Icons.Default.Check,
                "Live Streaming Activity",
                "Show what anime episode you're streaming directly on your Discord profile."
            )
            DiscordPerkRow(
                Icons.Default.Check,
                "Direct Anime Requests",
                "Request new anime titles and report dead streams directly to the admin team."
            )
            DiscordPerkRow(
                Icons.Default.Check,
                "Exclusive Otaku Roles",
                "Earn badges, level up, and participate in community anime watch parties."
            )
        }
    }

    /**
     * Adds a fixed 20dp gap as its own lazy list item.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * At 18dp and 0.7 alpha, this icon is smaller and dimmer than the other top bar icons.
     */
    internal val openInDiscordIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = "Open in Discord App",
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.7f)
        )
    }

    /**
     * Like backIcon, it pairs a spoken label with a full white tint.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }

    /**
     * The icon's content description is null because the text beside it already labels the button,
     * and an 8dp spacer separates the two.
     */
    internal val browseCommunityButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Forum,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Browse Community In-App",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same icon, spacer and text layout as browseCommunityButtonContent, but at a smaller
     * 16dp icon and 13sp SemiBold text, with the icon and text sharing one color value.
     */
    internal val openInDiscordButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF5865F2)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Open in Discord App",
            color = Color(0xFF5865F2),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
