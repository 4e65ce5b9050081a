/*
 * Shows another user's public profile and, for the profile owner's roles section, lets the viewer
 * edit that user's roles. A keyed effect fetches the profile, watchlist and watch history into
 * local state through callbacks on MainViewModel, and the layout redraws as each result arrives.
 * The role chips, the filter pills and the admin buttons all share the MutableState holders
 * declared at the top. Each section below the header is gated by the matching privacy flag on the
 * profile. The manga and novel lists are parsed from JSON held on the profile itself.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.supabase.CloudHistoryItem
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * The order here is the order the pills appear in. statusLabel also matches stored statuses
 * against these labels, with spaces read as underscores, so a new status needs a label spelled to
 * match.
 */
private val watchlistFilters = listOf("All", "Watching", "Completed", "On Hold", "Plan to Watch", "Dropped")
/**
 * Role chips are drawn in this order, one per entry.
 */
private val assignableRoles = listOf("OWNER", "ADMIN", "MODERATOR", "VIP")

@Composable
fun PublicProfileScreen(
    profileUserId: String,
    model: MainViewModel,
    onBack: () -> Unit,
    onAnimeClick: (Int) -> Unit,
    onMangaClick: (String) -> Unit,
    onNovelClick: (String) -> Unit,
    onDirectChat: (String) -> Unit
) {
    // These three start empty or null and are only filled in by the fetch callbacks, so the screen
    // first draws with no profile data.
    var profile by remember { mutableStateOf<CloudProfile?>(null) }
    var watchlist by remember { mutableStateOf<List<CloudWatchlistItem>>(emptyList()) }
    var history by remember { mutableStateOf<List<CloudHistoryItem>>(emptyList()) }
    // These are kept as MutableState holders rather than delegated vars so the holder itself can
    // be passed to the chip and pill builders below.
    val selectedFilter = remember { mutableStateOf("All") }
    val targetRoles = remember { mutableStateOf<List<String>>(emptyList()) }
    val targetIsAdmin = remember { mutableStateOf(false) }
    // Keyed on profileUserId, so a new id refetches. The remembered state is not keyed, so the
    // previous user's data stays on screen until each callback overwrites it.
    LaunchedEffect(profileUserId) {
        model.fetchPublicProfile(profileUserId) { p ->
            profile = p
            // A null profile resets the editable roles to empty and the admin flag to false.
            targetRoles.value = p?.roles.orEmpty()
            targetIsAdmin.value = p?.isAdmin == true
        }
        model.fetchPublicWatchlist(profileUserId) { watchlist = it }
        model.fetchPublicWatchHistory(profileUserId) { history = it }
    }
    val p = profile
    // When the viewer is looking at their own profile, the chat button and the roles section are
    // hidden.
    val isMe = profileUserId == model.userProfile.id

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding().verticalScroll(rememberScrollState())) {
        IconButton(onClick = onBack, content = backIconLambda)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = p?.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0x22FFFFFF))
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The name falls back from the display name to the username, and to blank text
                // while the profile is missing.
                Text(p?.displayName ?: p?.username ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                p?.username?.let { Text("@$it", color = ottTextMuted, fontSize = 12.sp) }
                // A missing level shows as 1 and a missing streak as 0, for example "Lv 1 • Rookie
                // • 0🔥" when only the rank is set.
                if (p != null) Text("Lv ${p.level ?: 1} • ${p.otakuRank ?: ""} • ${p.streakCount ?: 0}🔥", color = ottTextSecondary, fontSize = 12.sp)
            }
            if (!isMe) {
                Button(
                    onClick = { onDirectChat(profileUserId) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48)),
                    content = chatButtonLambda
                )
            }
        }
        // The bio is only shown when it contains non-whitespace text.
        p?.bio?.takeIf { it.isNotBlank() }?.let { Text(it, color = ottTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp)) }

        // The roles section needs model.isCurrentUserOwner() to be true, a profile other than the
        // viewer's, and a loaded profile, because save reads p.username.
        if (model.isCurrentUserOwner() && !isMe && p != null) {
            ProfileSection("Roles") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip builder is created once per LazyRow content and then called for
                    // each index, with the item scope as receiver.
                    val chip = PublicProfileRoleItem(assignableRoles, targetRoles, targetIsAdmin)
                    items(assignableRoles.size) { chip(this, it) }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Local state is only updated when the callback reports ok. A failed update
                    // leaves the chips and the admin button as they were.
                    fun save(isAdmin: Boolean, roles: List<String>) =
                        model.updateTargetUserRolesAndAdmin(profileUserId, p.username ?: "", isAdmin, roles) { ok ->
                            if (ok) { targetIsAdmin.value = isAdmin; targetRoles.value = roles }
                        }
                    if (targetIsAdmin.value) {
                        // Demoting clears the admin flag and drops "ADMIN" from the role list. For
                        // example, [ADMIN, VIP] becomes [VIP].
                        Button(onClick = { save(false, targetRoles.value - "ADMIN") }, enabled = !model.isUpdatingUserRoles, content = demoteButtonLambda)
                    } else {
                        // distinct() keeps "ADMIN" from appearing twice when the list already
                        // holds it without the flag. For example, [ADMIN, VIP] plus ADMIN gives
                        // [ADMIN, VIP, ADMIN], which becomes [ADMIN, VIP].
                        Button(onClick = { save(true, (targetRoles.value + "ADMIN").distinct()) }, enabled = !model.isUpdatingUserRoles, content = promoteButtonLambda)
                    }
                    // Resends the current flag together with whatever roles are currently held in
                    // targetRoles.
                    TextButton(onClick = { save(targetIsAdmin.value, targetRoles.value) }, enabled = !model.isUpdatingUserRoles) {
                        Text("Save Roles", color = Color.White)
                    }
                }
            }
        }

        // The check is "not true" rather than "false", so the watchlist section also shows while
        // the profile is still null.
        if (p?.isWatchlistPrivate != true) {
            ProfileSection("Watchlist") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val pill = FilterItemContent(watchlistFilters, watchlist, selectedFilter)
                    items(watchlistFilters.size) { pill(this, it) }
                }
                Spacer(Modifier.height(8.dp))
                // Under "All" every item is shown. Under any other filter, an item whose status
                // maps to no label (including null) is hidden.
                val shown = watchlist.filter { statusLabel(it.status) == selectedFilter.value || selectedFilter.value == "All" }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val card = ItemContent(shown) { onAnimeClick(it.animeId) }
                    items(shown.size) { card(this, it) }
                }
            }
        }
        // Unlike the watchlist, this section is left out entirely when the history is empty.
        if (p?.isHistoryPrivate != true && history.isNotEmpty()) {
            ProfileSection("Watch History") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(history.size) { i ->
                        val h = history[i]
                        // The caption joins the title and the last episode, for example "Naruto •
                        // EP 12".
                        PosterTile(h.cover, "${h.title} • EP ${h.lastEpisode}", PublicWatchHistoryClick(onAnimeClick, h))
                    }
                }
            }
        }
        // Parsing runs in the composition body without remember, so it is repeated on every
        // recomposition of this column. It is skipped entirely when the profile marks manga as
        // private.
        val manga = if (p?.isMangaPrivate == true) emptyList() else model.parsePublicMangaHistory(p?.mangaHistoryJson)
        if (manga.isNotEmpty()) {
            ProfileSection("Manga") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(manga.size) { i -> PosterTile(manga[i].poster, manga[i].title) { onMangaClick(manga[i].mangaId) } }
                }
            }
        }
        // Novels follow the same rule as manga: they are parsed on each recomposition and emptied
        // when marked private.
        val novels = if (p?.isNovelPrivate == true) emptyList() else model.parsePublicNovelHistory(p?.novelHistoryJson)
        if (novels.isNotEmpty()) {
            ProfileSection("Novels") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(novels.size) { i -> PosterTile(novels[i].cover, novels[i].title) { onNovelClick(novels[i].slug) } }
                }
            }
        }
        // Adds bottom space after the last section.
        Box(Modifier.height(24.dp))
    }
}

/** The filter label a watchlist status falls under ("on_hold" -> "On Hold"). */
private fun statusLabel(status: String?): String? =
    watchlistFilters.firstOrNull { it.replace(' ', '_').equals(status, ignoreCase = true) }

/**
 * Shows the item's cover and title as a poster tile that runs onClick when tapped.
 */
@Composable
fun PublicWatchlistCard(item: CloudWatchlistItem, onClick: () -> Unit) {
    PosterTile(item.cover, item.title, onClick)
}
