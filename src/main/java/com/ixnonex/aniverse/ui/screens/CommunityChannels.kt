/*
 * Shows the in-app community chat: channel pills, the selected channel's messages, and a composer
 * that supports replies, edits, image URLs, GIFs and anime recommendations. Changing the channel
 * loads that channel's messages, and any change in message count scrolls to the newest one. The
 * draft text, reply target, message being edited and attached image are all local state. send
 * turns them into one view-model call and clears them only when the call succeeds. Long-pressing
 * or tapping a message, handled in the item content, sets messageForActions, which opens the
 * actions dialog at the bottom.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GifBox
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.ui.components.AniListAnimePickerSheet
import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.ui.screens.`ComposableSingletons$DiscordHubScreenKt` as Hub
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/** The community's channels; "general" is where notifications and replies land by default. */
private val Channels = listOf(
    CommunityChannel("general", "general", "Chat about anything"),
    CommunityChannel("anime", "anime", "Episodes, seasons and recommendations"),
)

/**
 * Tapping one of these in the actions dialog toggles that reaction on the message and closes the
 * dialog.
 */
private val QuickReactions = listOf("👍", "❤️", "😂", "🔥", "😮", "😢")

/**
 * "Browse Community In-App": the channel pills, the selected channel's messages and the composer
 * (reply, @mention of the replied user, GIF, image, anime recommendation). Drawn inside the Discord hub.
 */
@Composable
internal fun CommunityChannels(
    vm: MainViewModel,
    onClose: () -> Unit,
    onOpenInDiscord: () -> Unit,
    onUserProfileClick: (String) -> Unit
) {
    val selectedChannel = remember { mutableStateOf<String?>(Channels.first().id) }
    // A null selection falls back to the first channel, so the rest of the screen always has a
    // channel id.
    val channel = selectedChannel.value ?: Channels.first().id
    val messageForActions = remember { mutableStateOf<CommunityMessage?>(null) }
    var text by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<CommunityMessage?>(null) }
    var editing by remember { mutableStateOf<CommunityMessage?>(null) }
    var imageUrl by remember { mutableStateOf<String?>(null) }
    var askImage by remember { mutableStateOf(false) }
    var pickGif by remember { mutableStateOf(false) }
    var pickAnime by remember { mutableStateOf(false) }
    val messages = vm.communityMessages
    val isAdmin = vm.userProfile.isAdmin || vm.isCurrentUserOwner()
    // Null when not logged in, so only admins can then edit or delete messages.
    val currentUserId = (vm.authState as? AuthState.LoggedIn)?.userId
    val listState = rememberLazyListState()
    // Built once, since the channel list is fixed and the pills write straight into the selected
    // channel state.
    val pills = remember { ChannelPillItem(Channels, selectedChannel) }

    // Runs again on every channel change, which reloads the messages for the new channel.
    LaunchedEffect(channel) { vm.loadCommunityMessages(channel) }
    // Triggered by a change in message count, so new or deleted messages jump to the bottom while
    // edits and reactions do not.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    // Reply details come from replyTo, using the username ahead of the display name and the first
    // 120 characters of the quoted text. isMention is true only when the body holds "@name":
    // replying to kai with "@kai nice" marks a mention, but "nice" does not. A failed send keeps
    // the draft, image and reply target.
    fun send(body: String) {
        val target = replyTo
        val name = target?.username ?: target?.displayName
        vm.sendCommunityMessage(
            channel = channel,
            text = body,
            replyToId = target?.id,
            replyToUsername = name,
            replyToText = target?.message?.take(120),
            replyToUserId = target?.userId,
            isMention = name != null && body.contains("@$name")
        ) { ok -> if (ok) { text = ""; imageUrl = null; replyTo = null } }
    }

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = Hub.closeIcon)
            Column(Modifier.weight(1f)) {
                Text("#$channel", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A channel id not in the list shows an empty subtitle.
                Text(Channels.firstOrNull { it.id == channel }?.subtitle.orEmpty(), color = ottTextMuted, fontSize = 11.sp)
            }
            IconButton(onClick = onOpenInDiscord, content = Hub.openInDiscordIcon)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(
                count = Channels.size,
                key = ChannelPillKeyLambda({ it.id }, Channels),
                contentType = ChannelPillContentTypeLambda(ChannelPillNullLambda, Channels)
            ) { index -> with(pills) { Content(index) } }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Items have no key, so they are tracked by position.
                items(messages.size) { index ->
                    CommunityMessagesItemContent(messages, vm, onUserProfileClick, isAdmin, vm::openAnimeDetail, messageForActions, index)
                }
            }
            // The spinner shows only while loading with no messages, so a reload keeps the old
            // list visible.
            if (vm.isCommunityLoading && messages.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = Color(0xFFE11D48))
            }
        }
        // Only one strip shows, in this order: editing, then reply, then image. With both a reply
        // and an image set, only the reply is named.
        val banner = editing?.let { "Editing message" } ?: replyTo?.let { "Replying to @${it.username ?: it.displayName ?: "user"}" }
            ?: imageUrl?.let { "Image: $it" }
        if (banner != null) {
            Row(Modifier.fillMaxWidth().background(ottSurface).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(banner, color = ottTextSecondary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Icon(
                    Icons.Default.Close, contentDescription = "Cancel", tint = ottTextMuted,
                    modifier = Modifier.size(16.dp).clickable {
                        // The draft is cleared only when leaving edit mode, because editing had
                        // filled it with the original message; reply and image drafts keep their
                        // typed text.
                        if (editing != null) text = ""
                        editing = null; replyTo = null; imageUrl = null
                    }
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickGif = true }) { Icon(Icons.Default.GifBox, contentDescription = "GIF", tint = ottTextSecondary) }
            IconButton(onClick = { askImage = true }) { Icon(Icons.Default.Image, contentDescription = "Image", tint = ottTextSecondary) }
            IconButton(onClick = { pickAnime = true }) { Icon(Icons.Default.Movie, contentDescription = "Recommend Anime", tint = ottTextSecondary) }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("Message #$channel", color = ottTextMuted, fontSize = 13.sp) },
                modifier = Modifier.weight(1f),
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFFE11D48), unfocusedBorderColor = ottSurfaceBorder
                )
            )
            Spacer(Modifier.width(4.dp))
            IconButton(
                enabled = !vm.isSendingCommunityMessage,
                onClick = {
                    val edited = editing
                    if (edited != null) {
                        // The result of the edit is ignored. Edit mode and the text are cleared at
                        // once, whether or not the edit succeeds.
                        vm.editCommunityMessage(edited.id, channel, text) { }
                        editing = null
                        text = ""
                    } else {
                        // An attached image becomes a leading "[IMG|url]" tag, and trimming
                        // removes the trailing space when no text was typed.
                        send(imageUrl?.let { "[IMG|$it] $text".trim() } ?: text)
                    }
                }
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color(0xFFE11D48)) }
        }
    }

    if (pickGif) {
        GifPickerModal(
            onDismiss = { pickGif = false },
            onSelectGif = { gif -> pickGif = false; if (editing != null) { editing = null; text = "" }; send("[GIF|${gif.url}|${gif.title}] $text".trim()) }
        )
    }

    if (pickAnime) {
        AniListAnimePickerSheet(
            onDismiss = { pickAnime = false },
            onAnimeSelected = { a ->
                pickAnime = false; if (editing != null) { editing = null; text = "" }
                send("[ANIME_REC|${a.id}|${a.title}|${a.cover}|${a.score ?: ""}|${a.format ?: "TV"}] $text".trim())
            },
            onSearch = { vm.searchAniListAnime(it) }
        )
    }

    if (askImage) {
        // Declared inside the if, so the field starts empty each time the dialog opens.
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askImage = false },
            title = { Text("Attach Image URL") },
            text = { OutlinedTextField(value = url, onValueChange = { url = it }, placeholder = { Text("https://…") }) },
            confirmButton = { TextButton(onClick = { imageUrl = url.trim().ifBlank { null }; askImage = false }) { Text("Attach") } },
            dismissButton = { TextButton(onClick = { askImage = false }) { Text("Cancel") } }
        )
    }

    messageForActions.value?.let { m ->
        val canModify = isAdmin || (currentUserId != null && m.userId == currentUserId)
        val close = { messageForActions.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Message Actions") },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        QuickReactions.forEach { emoji ->
                            Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable { vm.toggleCommunityReaction(m.id, emoji); close() })
                        }
                    }
                    // Choosing Reply cancels any edit in progress, so the two modes never both
                    // show.
                    TextButton(onClick = { replyTo = m; editing = null; close() }) { Text("Reply") }
                    if (canModify) {
                        // Edit loads the message text into the composer and drops any reply
                        // target.
                        TextButton(onClick = { editing = m; replyTo = null; text = m.message; close() }) { Text("Edit") }
                        // Deletes at once with no confirmation, passing the current channel along
                        // with the message id.
                        TextButton(onClick = { vm.deleteCommunityMessage(m.id, channel); close() }) { Text("Delete", color = Color(0xFFEF4444)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Close") } }
        )
    }
}
