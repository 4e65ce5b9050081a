/*
 * Shows the community hub: a card with the server's status, perk sections, buttons to browse the
 * in-app channels or open the invite link, and a watch-time leaderboard with period tabs. One
 * effect, keyed on a refresh counter, loads the server info and then asks the view model for
 * rankings, so the refresh button repeats both steps in that order. Setting browsing swaps the
 * whole screen for CommunityChannels until back is pressed or it closes. The leaderboard reads its
 * period, loading flag and profiles from MainViewModel, and each row shows the seconds
 * rankedSeconds derives for the selected period.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.ActivityTimeStats
import com.ixnonex.aniverse.data.discord.DiscordGuildInfo
import com.ixnonex.aniverse.data.discord.DiscordRepository
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.ui.screens.`ComposableSingletons$DiscordHubScreenKt` as Hub
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/** Fill of the hub's cards. */
internal val HubCardBg = ottSurface

private val DiscordBlurple = Color(0xFF5865F2)
private const val DISCORD_INVITE_URL = "https://discord.gg/example-invite"

/** Leaderboard periods, as MainViewModel.loadWatchTimeRankings takes them. */
private val RankingTimeframes = listOf("daily" to "Daily", "weekly" to "Weekly", "allTime" to "All Time")

/**
 * Routes `discord_hub`, `community`, `discord`, `community_rankings`, `rankings`: the community
 * server's card, the perks, the watch-time leaderboard, and the in-app community channels.
 * The screen lives in this file because `ComposableSingletons$DiscordHubScreenKt` already holds
 * its labels and icons.
 */
@Composable
fun DiscordHubScreen(
    onBack: () -> Unit,
    onUserProfileClick: (String) -> Unit = {},
    vm: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    // While true, the hub layout is replaced by the channel browser. Hub state, including loaded
    // server info, stays remembered while browsing.
    var browsing by remember { mutableStateOf(false) }
    // Incrementing this is the only way to reload; the effect below is keyed on it.
    var refreshKey by remember { mutableIntStateOf(0) }
    var guild by remember { mutableStateOf<DiscordGuildInfo?>(null) }
    var guildLoading by remember { mutableStateOf(true) }
    // Starting a view intent can throw, for example when no app handles the link. The empty catch
    // then makes the tap do nothing.
    val openInDiscord: () -> Unit = {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DISCORD_INVITE_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    // The effect is declared before the early return for browsing, so it stays in composition and
    // is not relaunched when the user returns from the channels.
    LaunchedEffect(refreshKey) {
        guildLoading = true
        // Only success writes guild. After a failed refresh the previous info stays on screen, and
        // a first failure leaves it null, which the card shows as an error.
        DiscordRepository.getGuildInfo().onSuccess { guild = it }
        guildLoading = false
        // Rankings are requested only after the server-info call has finished.
        vm.loadWatchTimeRankings()
    }

    if (browsing) {
        // Registered only while browsing, so back returns to the hub instead of leaving the
        // screen.
        BackHandler { browsing = false }
        CommunityChannels(vm, onClose = { browsing = false }, onOpenInDiscord = openInDiscord, onUserProfileClick = onUserProfileClick)
        return
    }

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = Hub.backIcon)
            Box(Modifier.weight(1f)) { Hub.titleBlock() }
            IconButton(onClick = { refreshKey++ }, content = Hub.refreshIcon)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The card gets the current info and loading flag and picks what to show from those
            // two values.
            item { GuildCard(guild, guildLoading) }
            item(content = Hub.spacerItem)
            item(content = Hub.whyJoinSection)
            item(content = Hub.spacerItem)
            item {
                Button(
                    onClick = { browsing = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DiscordBlurple),
                    content = Hub.browseCommunityButtonContent
                )
                Spacer(Modifier.height(10.dp))
                // Both buttons are 48dp tall with 14dp corners; the outlined one opens the invite
                // link through openInDiscord.
                OutlinedButton(
                    onClick = openInDiscord,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, DiscordBlurple.copy(alpha = 0.6f)),
                    content = Hub.openInDiscordButtonContent
                )
            }
            item(content = Hub.spacerItem)
            item { WatchTimeLeaderboard(vm, onUserProfileClick) }
        }
    }
}

/**
 * The shared card look for the server card and the leaderboard: full width, 16dp corners, themed
 * fill and a 1dp border.
 */
private fun Modifier.hubCard() = fillMaxWidth()
    .clip(RoundedCornerShape(16.dp))
    .background(HubCardBg)
    .border(1.dp, ottSurfaceBorder, RoundedCornerShape(16.dp))

@Composable
private fun GuildCard(info: DiscordGuildInfo?, loading: Boolean) {
    Row(
        Modifier.hubCard().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Info wins over loading, so during a refresh the card keeps showing the previous server
        // info instead of a spinner.
        when {
            info != null -> {
                AsyncImage(
                    model = info.iconUrl,
                    contentDescription = info.guildName,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(DiscordBlurple)
                )
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(info.guildName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF23A55A)))
                        Text(" ${info.onlineCount} Online", color = ottTextSecondary, fontSize = 12.sp)
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.size(8.dp).clip(CircleShape).background(ottTextMuted))
                        Text(" ${info.memberCount} Members", color = ottTextSecondary, fontSize = 12.sp)
                    }
                    // The channel line is left out when the name is null or blank.
                    info.channelName?.takeIf { it.isNotBlank() }?.let {
                        Text("#$it", color = ottTextMuted, fontSize = 11.sp)
                    }
                }
            }
            loading -> CircularProgressIndicator(Modifier.size(24.dp), color = DiscordBlurple, strokeWidth = 2.dp)
            else -> Text("Couldn't load the server info.", color = ottTextMuted, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun DiscordPerkRow(icon: ImageVector, title: String, description: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(DiscordBlurple.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = DiscordBlurple)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = ottTextMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun WatchTimeLeaderboard(vm: MainViewModel, onUserProfileClick: (String) -> Unit) {
    // The highlighted tab and the seconds shown in each row both come from the view model's
    // current period id.
    val timeframe = vm.watchTimeRankingTimeframe
    Text(
        "WATCH-TIME LEADERBOARD",
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping a tab only hands its id to the view model; the highlight changes once that id
        // reads back as the current period.
        RankingTimeframes.forEach { (id, label) ->
            val selected = id == timeframe
            Text(
                label,
                color = if (selected) Color.White else ottTextSecondary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier
                    .clip(ottPillShape)
                    .background(if (selected) DiscordBlurple else ottSurface)
                    .clickable { vm.selectWatchTimeRankingTimeframe(id) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Column(
        Modifier.hubCard().padding(vertical = 6.dp)
    ) {
        when {
            // The spinner appears only before any rankings exist, so a reload keeps the old rows
            // visible.
            vm.isWatchTimeRankingLoading && vm.watchTimeRankings.isEmpty() ->
                CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = DiscordBlurple, strokeWidth = 2.dp)
            // Rank numbers come from list order, starting at #1 for the first profile.
            vm.watchTimeRankings.isEmpty() ->
                Text("No rankings yet.", color = ottTextMuted, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            else -> vm.watchTimeRankings.forEachIndexed { i, p ->
                RankingRow(i + 1, p, rankedSeconds(p, timeframe)) { onUserProfileClick(p.id) }
            }
        }
    }
}

/** The seconds a profile is ranked by in the period, as WatchTimeRankingComparator counts them. */
private fun rankedSeconds(p: CloudProfile, timeframe: String): Long {
    // Missing totals count as zero. For anime 3600, manga null and novel 600 the total is 4200,
    // and a daily value of 5000 shows as 4200 because the daily and weekly figures are capped at
    // the total.
    val total = (p.timeSpentAnime ?: 0L) + (p.timeSpentManga ?: 0L) + (p.timeSpentNovel ?: 0L)
    return when (timeframe) {
        "daily" -> minOf(p.dailyTimeSpent ?: 0L, total)
        "weekly" -> minOf(p.weeklyTimeSpent ?: 0L, total)
        else -> total
    }
}

@Composable
private fun RankingRow(rank: Int, p: CloudProfile, seconds: Long, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ranks 1 to 3 get a highlight colour, and the fixed 36dp width keeps avatars aligned
        // across rows.
        Text(
            "#$rank",
            color = if (rank <= 3) Color(0xFFFBBF24) else ottTextMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(36.dp)
        )
        AsyncImage(
            model = p.avatarUrl,
            contentDescription = null,
            modifier = Modifier.size(32.dp).clip(CircleShape).background(ottSurface)
        )
        Spacer(Modifier.width(10.dp))
        // The name falls back from display name to username to "User" and takes the space between
        // the avatar and the duration.
        Text(
            p.displayName ?: p.username ?: "User",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        Text(ActivityTimeStats.formatDuration(seconds), color = ottTextSecondary, fontSize = 12.sp)
    }
}
