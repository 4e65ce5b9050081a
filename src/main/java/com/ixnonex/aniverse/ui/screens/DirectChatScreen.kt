/*
 * Runs a one-to-one chat with a single partner: a header with the partner's avatar and status, the
 * message list, rows for anything pending to send, and a composer with GIF, image-link and
 * anime-recommendation pickers. Message data, sending, deleting and profile lookups go through
 * MainViewModel, while the draft text, reply target, pending attachments and which sheet or dialog
 * is open live in local Compose state. A send encodes at most one attachment as a bracketed tag in
 * front of the trimmed text, and only a successful send clears the draft. A long press on a
 * message opens an action sheet, which can set the reply target or open the delete confirmation.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.giphy.GifItem
import com.ixnonex.aniverse.data.giphy.GiphyRepository
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.data.supabase.CloudProfile
import com.ixnonex.aniverse.data.supabase.CommunityMessage
import com.ixnonex.aniverse.ui.components.AniListAnimePickerSheet
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DirectChatScreen(
    partnerId: String,
    model: MainViewModel,
    onBack: () -> Unit,
    onPublicProfile: (String) -> Unit,
    onAnimeClick: (Int) -> Unit
) {
    // Keyed on partnerId, so this runs again when the screen is reused for another partner. A
    // cached profile is reused only when its id matches. Otherwise the profile is fetched, and a
    // null result still opens the chat with a bare CloudProfile that carries just the id.
    LaunchedEffect(partnerId) {
        val known = model.activeDmPartnerProfile?.takeIf { it.id == partnerId }
        if (known != null) model.openDirectChat(known)
        else model.fetchPublicProfile(partnerId) { model.openDirectChat(it ?: CloudProfile(id = partnerId)) }
        model.loadActiveOnlineUsers()
    }
    // The id check stops a previous partner's profile from showing in the header while the new one
    // is still loading.
    val partner = model.activeDmPartnerProfile?.takeIf { it.id == partnerId }
    val myUserId = (model.authState as? AuthState.LoggedIn)?.userId
    val messages = model.directChatMessages
    // Kept as the state holder itself rather than a delegated var, so the holder can be handed to
    // the list's item content and the action sheet below can react to what it sets.
    val messageForActions = remember { mutableStateOf<CommunityMessage?>(null) }
    var toDelete by remember { mutableStateOf<CommunityMessage?>(null) }
    var replyTo by remember { mutableStateOf<CommunityMessage?>(null) }
    var text by remember { mutableStateOf("") }
    var pendingAnime by remember { mutableStateOf<Anime?>(null) }
    var pendingGif by remember { mutableStateOf<GifItem?>(null) }
    var pendingImage by remember { mutableStateOf<String?>(null) }
    var showGifs by remember { mutableStateOf(false) }
    var showAnimeSearch by remember { mutableStateOf(false) }
    var showAttach by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Re-runs on every change in message count, including deletions, and jumps to the last item.
    // The empty check avoids scrolling to index -1.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DirectChatBackIcon() }
            Row(Modifier.clickable { onPublicProfile(partnerId) }, verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = partner?.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x22FFFFFF))
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    // The name falls back from display name to username to "Chat". The online line
                    // takes the place of the @username line rather than appearing beside it.
                    Text(partner?.displayName ?: partner?.username ?: "Chat", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    if (model.activeOnlineUsers.any { it.id == partnerId }) Text("Online", color = Color(0xFF22C55E), fontSize = 11.sp)
                    else if (partner?.username != null) Text("@${partner.username}", color = ottTextMuted, fontSize = 11.sp)
                }
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The same message list is passed twice together with the current user id, so the item
            // content can work out each bubble's side and write to messageForActions.
            val content = DirectChatItemContent(messages, messages, myUserId, onAnimeClick, messageForActions)
            items(
                messages.size,
                key = DirectChatScreenItemKey({ i, m -> m.id.ifBlank { "i$i" } }, messages),
                contentType = DirectChatScreenItemContentType(messages)
            ) { content(this, it) }
        }
        // Each pending row has its own remove action, which clears only that piece of state and
        // leaves the others pending.
        replyTo?.let { r ->
            PendingRow("Replying to @${r.username ?: r.displayName ?: ""}: ${r.message}", { replyTo = null }) { CancelReplyIcon() }
        }
        pendingAnime?.let { a -> PendingRow("Recommend: ${a.title}", { pendingAnime = null }) { RemoveAnimeIcon() } }
        pendingGif?.let { g -> PendingRow("GIF: ${g.title}", { pendingGif = null }) { RemoveGifIcon() } }
        pendingImage?.let { u -> PendingRow("Image: $u", { pendingImage = null }) { RemoveImageIcon() } }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { showGifs = true }) { Icon(Icons.Default.Gif, "GIF", tint = Color.White) }
            IconButton(onClick = { showAttach = true }) { Icon(Icons.Default.Image, "Attach image", tint = Color.White) }
            IconButton(onClick = { showAnimeSearch = true }) { Icon(Icons.Default.Movie, "Recommend anime", tint = Color.White) }
            OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f), maxLines = 4)
            // The attachment is chosen by precedence, anime over GIF over image, and only that one
            // is encoded. For example, a pending GIF with url u and title t plus the typed " hi "
            // becomes "[GIF|u|t] hi". A null score becomes an empty field, and a null format
            // becomes TV. The button stays disabled while the view model reports a send in
            // progress, and the draft is cleared only when the callback reports success.
            IconButton(
                enabled = !model.isSendingDirectMessage,
                onClick = {
                    val attachment = pendingAnime?.let { "[ANIME_REC|${it.id}|${it.title}|${it.cover}|${it.score ?: ""}|${it.format ?: "TV"}]" }
                        ?: pendingGif?.let { "[GIF|${it.url}|${it.title}]" }
                        ?: pendingImage?.let { "[IMG|$it]" }
                    val body = listOfNotNull(attachment, text.trim().ifBlank { null }).joinToString(" ")
                    val r = replyTo
                    model.sendDirectMessage(partnerId, body, r?.id, r?.username ?: r?.displayName, r?.message) { ok ->
                        // A message carries one attachment: only the one sent is cleared, the others stay pending.
                        if (ok) { text = ""; replyTo = null; if (pendingAnime != null) pendingAnime = null else if (pendingGif != null) pendingGif = null else pendingImage = null }
                    }
                }
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color(0xFFE11D48)) }
        }
    }

    // The sheet is shown only while a message is set, and every button clears it, so the sheet
    // closes after each choice.
    messageForActions.value?.let { msg ->
        ModalBottomSheet(onDismissRequest = { messageForActions.value = null }, containerColor = Color(0xFF0F121B), dragHandle = { SheetDragHandle() }) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                MessageActionsTitle()
                TextButton(onClick = { replyTo = msg; messageForActions.value = null }) { Text("Reply", color = Color.White) }
                // The Delete choice is offered only when the message's user id equals the
                // signed-in user's id.
                if (msg.userId == myUserId) {
                    TextButton(onClick = { toDelete = msg; messageForActions.value = null }) { Text("Delete", color = Color(0xFFE11D48)) }
                }
                TextButton(onClick = { messageForActions.value = null }) { CloseButtonContent() }
            }
        }
    }
    // The delete is requested with the partner id, and the dialog closes right away without
    // waiting for the result.
    toDelete?.let { msg ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { DeleteConfirmHeader() },
            text = { DeleteConfirmBody() },
            confirmButton = {
                Button(onClick = { model.deleteDirectMessage(msg.id, partnerId); toDelete = null },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48))) { DeleteButtonContent() }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { CancelButtonText() } },
            containerColor = Color(0xFF131722)
        )
    }
    if (showAttach) {
        // Remembered inside the if block, so the typed link is discarded when the dialog closes
        // and starts empty the next time it opens.
        var url by remember { mutableStateOf("") }
        // A blank link simply closes the dialog. Otherwise the trimmed link replaces any earlier
        // pending image.
        AlertDialog(
            onDismissRequest = { showAttach = false },
            title = { AttachHeader() },
            text = { OutlinedTextField(value = url, onValueChange = { url = it }, placeholder = { AttachPlaceholder() }, singleLine = true) },
            confirmButton = {
                Button(onClick = { if (url.isNotBlank()) pendingImage = url.trim(); showAttach = false },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8))) { AttachButtonText() }
            },
            dismissButton = { TextButton(onClick = { showAttach = false }) { CancelButtonText() } },
            containerColor = Color(0xFF131722)
        )
    }
    // Choosing an anime sets it as pending without clearing a pending GIF or image; at send time
    // the anime takes precedence and the others stay pending.
    if (showAnimeSearch) {
        AniListAnimePickerSheet(
            onDismiss = { showAnimeSearch = false },
            onAnimeSelected = { pendingAnime = it; showAnimeSearch = false },
            onSearch = { model.searchAniListAnime(it) }
        )
    }
    if (showGifs) {
        DirectChatGifPicker(onDismiss = { showGifs = false }, onSelectGif = { pendingGif = it; showGifs = false })
    }
}

@Composable
private fun PendingRow(label: String, onRemove: () -> Unit, icon: @Composable () -> Unit) {
    // Label and remove control for one pending item. The label is cut to one line, and the remove
    // control takes taps on a padded box around the icon.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0x18FFFFFF)).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color(0xFFCBD5E1), fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Box(Modifier.clickable(onClick = onRemove).padding(4.dp)) { icon() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DirectChatGifPicker(onDismiss: () -> Unit, onSelectGif: (GifItem) -> Unit) {
    // Query and category are plain state holders so that the effect below restarts whenever either
    // one changes.
    val query = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf("Trending") }
    var gifs by remember { mutableStateOf<List<GifItem>>(emptyList()) }
    // A restart cancels the running block. During typing, the 400 ms delay means only a query left
    // unchanged that long reaches searchGifs. A blank query loads the selected category at once
    // with no delay.
    LaunchedEffect(query.value, selectedCategory.value) {
        gifs = if (query.value.isBlank()) GiphyRepository.getCategoryGifs(selectedCategory.value)
        else { delay(400); GiphyRepository.searchGifs(query.value) }
    }
    val singletons = ComposableSingletonsChatMediaHelpers
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0F121B),
        dragHandle = singletons.`lambda1995960720`
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Anime GIFs", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = singletons.`lambda1328835541`)
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = singletons.`lambda1065375444`,
                leadingIcon = singletons.`lambda228580501`,
                trailingIcon = if (query.value.isEmpty()) null else {
                    { IconButton(onClick = { query.value = "" }, content = singletons.`lambda1378025137`) }
                },
                singleLine = true
            )
            Spacer(Modifier.height(10.dp))
            // Category chips are shown only while no search text is entered; the selected
            // category's holder goes to each chip.
            if (query.value.isBlank()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(GiphyRepository.TOP_ANIME_CATEGORIES.size) {
                        GifCategoryItemContent(GiphyRepository.TOP_ANIME_CATEGORIES, selectedCategory, it)
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            val cell = GifItemContent(gifs, onSelectGif)
            // A two-column grid that takes the sheet's remaining height; the cell content receives
            // the current GIF list and the selection callback.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(gifs.size) { cell(this, it) }
            }
        }
    }
}
