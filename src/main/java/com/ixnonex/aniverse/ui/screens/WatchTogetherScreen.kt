/*
 * Switches one route between a lobby and a room view, depending on whether MainViewModel reports
 * an active room. The lobby reads the public room list, searches anime for a new party, and sends
 * join or create requests to the view model. Once the view model has an active room, the same
 * screen draws the room view instead. While the room view is shown it polls every five seconds:
 * the host keeps the room alive, guests pull the host's state, and both reload the chat. The
 * playback time shown is worked out locally from the last stored position and its timestamp, so no
 * request is needed to advance it each second.
 */
package com.ixnonex.aniverse.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.supabase.WatchTogetherRoom
import com.ixnonex.aniverse.data.tmdb.TmdbEpisodeStill
import com.ixnonex.aniverse.data.tmdb.TmdbRepository
import com.ixnonex.aniverse.data.tmdb.fetchEpisodesMapped
import com.ixnonex.aniverse.player.formatTime
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Reaction chips listed above the chat input, one chip per entry, in this order.
 */
private val quickChats = listOf("😂", "🔥", "😱", "😭", "👏")

/**
 * Route `watchtogether[:roomId]`: the lobby (join by code, create a party, live public rooms) or,
 * while a room is active, the room: the host's playback state, the host's episode list and
 * play/pause, and the room chat. [initialRoom] is joined on entry unless it is the active room.
 */
@Composable
fun WatchTogetherScreen(model: MainViewModel, onBack: () -> Unit, initialRoom: String?) {
    // Keyed on initialRoom, so this runs on entry and again only when the route's room changes.
    // The active-room check stops a return to this route from rejoining the room the user is
    // already in. When no room is passed, the join is skipped and only the room list loads.
    DisposableEffect(initialRoom) {
        model.loadActiveWatchRooms()
        if (initialRoom != null && model.activeWatchRoom?.id != initialRoom) model.joinWatchTogetherRoom(initialRoom)
        WatchTogetherScreenDisposable()
    }
    // The header title and the lobby/room branch both come from this one read. A null room shows
    // "Watch Together" and the lobby; an active room shows its name and the room view.
    val room = model.activeWatchRoom
    Column(modifier = Modifier.fillMaxSize().background(ottBg).statusBarsPadding().navigationBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(room?.name ?: "Watch Together", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        if (room == null) WatchTogetherLobby(model) else WatchTogetherRoomView(model, room)
    }
}

@Composable
private fun WatchTogetherLobby(model: MainViewModel) {
    // Lobby form state is kept with remember, so it survives recomposition but is dropped when the
    // lobby leaves the composition, for example once a room becomes active. The episode field is
    // kept as text and parsed only on create, and new parties start as private.
    val code = remember { mutableStateOf("") }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<Anime>>(emptyList()) }
    val selectedAnime = remember { mutableStateOf<Anime?>(null) }
    val episode = remember { mutableStateOf("1") }
    val isPrivate = remember { mutableStateOf(true) }
    val context = LocalContext.current
    // Debounce: each change of the query restarts this effect and cancels the pending delay, so
    // the search runs only after the text has stayed the same for 400 ms. Typing "nar" then "naru"
    // within that window sends one search, for "naru". A blank query does not search.
    LaunchedEffect(searchQuery.value) {
        val query = searchQuery.value.trim()
        if (query.isBlank()) return@LaunchedEffect
        delay(400L)
        searchResults.value = model.searchAniListAnime(query)
    }
    // The lobby lists public rooms; a private one is joined by its code.
    val rooms = model.activeWatchRoomsList.filter { !it.isPrivate }
    // Key wrapper for the room rows. Further down, a null key falls back to the row index, so
    // every row still gets a key.
    val roomKey = WatchTogetherLobbyKey({ (it as WatchTogetherRoom).id }, rooms)

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code.value, { code.value = it }, label = { Text("Room code") }, singleLine = true, modifier = Modifier.weight(1f))
                // Join is disabled for a blank code or while a room load is in progress. The code
                // is trimmed before lookup, and a null result in the callback means no room
                // matched, which is shown as a toast.
                Button(
                    onClick = { model.joinWatchTogetherRoom(code.value.trim()) { if (it == null) Toast.makeText(context, "Room not found", Toast.LENGTH_SHORT).show() } },
                    enabled = code.value.isNotBlank() && !model.isWatchRoomLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                    shape = ottPillShape
                ) { Text("Join") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Create a Party", color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(searchQuery.value, { searchQuery.value = it }, placeholder = { Text("Search anime by title...") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                val results = searchResults.value
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Result cards are keyed by anime id and drawn by CreateWatchPartyItemContent,
                    // which is given the selection, result and query states.
                    items(
                        results.size,
                        key = CreateWatchPartyItemsKeyWrapper({ (it as Anime).id }, results),
                        contentType = CreateWatchPartyItemsContentTypeWrapper(CreateWatchPartyItemsContentTypeDefault, results)
                    ) { CreateWatchPartyItemContent(results, selectedAnime, searchResults, searchQuery)(this, it) }
                }
                // The episode row and the Create button appear only after an anime has been
                // selected.
                selectedAnime.value?.let { anime ->
                    Text(anime.title, color = ottTextSecondary, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Non-digit characters are dropped as they are typed, so the field only
                        // ever holds digits or nothing.
                        OutlinedTextField(
                            episode.value, { episode.value = it.filter(Char::isDigit) }, label = { Text("Episode") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                        )
                        Text("Private", color = ottTextSecondary, fontSize = 13.sp)
                        Switch(checked = isPrivate.value, onCheckedChange = { isPrivate.value = it })
                    }
                    // Creates a room named "<title> Watch Party". An empty episode field, or a
                    // digit string too long for an Int such as "99999999999", parses to null and
                    // falls back to episode 1. The button stays disabled while isCreatingWatchRoom
                    // is set.
                    Button(
                        onClick = {
                            model.createWatchTogetherRoom("${anime.title} Watch Party", anime, episode.value.toIntOrNull() ?: 1, isPrivate = isPrivate.value, onCreated = {})
                        },
                        enabled = !model.isCreatingWatchRoom,
                        colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                        shape = ottPillShape
                    ) { Text("Create Party") }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Live Rooms", color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (model.isWatchRoomLoading) CircularProgressIndicator(color = ottPrimary, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
            }
        }
        // The empty message waits for loading to finish, so it never appears beside the spinner
        // before the list has arrived.
        if (rooms.isEmpty() && !model.isWatchRoomLoading) {
            item { Text("No live rooms right now.", color = ottTextMuted, fontSize = 13.sp) }
        }
        items(rooms.size, key = { roomKey(it) ?: it }, contentType = WatchTogetherLobbyContentType(WatchTogetherLobbyNoKey, rooms)) {
            WatchTogetherLobbyItem(rooms, model)(this, it)
        }
    }
}

@Composable
private fun WatchTogetherRoomView(model: MainViewModel, room: WatchTogetherRoom) {
    // Host status comes from comparing the room's host id with the signed-in profile id. It
    // controls the play/pause button, the episode list, End Room and the TMDB fetch.
    val isHost = room.hostId == model.userProfile.id
    val chatText = remember { mutableStateOf("") }
    // Both of these are keyed on animeId. Switching the room to another anime drops the old
    // episode stills and rebuilds the minimal Anime, which is built from the room's own fields and
    // passed to the episode rows.
    val tmdbEpisodes = remember(room.animeId) { mutableStateOf<Map<Int, TmdbEpisodeStill>>(emptyMap()) }
    val dummyAnime = remember(room.animeId) { Anime(id = room.animeId, idMal = room.idMal, title = room.animeTitle, cover = room.animeCover) }
    // The host keeps the room alive; guests follow the host's state. Both reload the chat.
    LaunchedEffect(room.id, isHost) {
        // The loop has no exit of its own. It ends when the effect is cancelled: when the room id
        // or host role changes, or when the room view leaves the composition. The first poll comes
        // 5 s after entry, not immediately.
        while (true) {
            delay(5_000L)
            if (isHost) model.pingWatchRoomHostActivity() else model.refreshWatchRoomState()
            model.loadWatchRoomChatMessages()
        }
    }
    // Only the host sees the episode list, so guests, and rooms with a blank title, skip the fetch
    // and keep the empty map.
    LaunchedEffect(room.animeId, isHost) {
        if (!isHost || room.animeTitle.isBlank()) return@LaunchedEffect
        tmdbEpisodes.value = try {
            TmdbRepository.fetchEpisodesMapped(room.animeId, room.animeTitle, season = null, format = "")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // After any other failure, the list falls back to the known episode total and the
            // room's current episode.
            emptyMap()
        }
    }
    // Takes the largest of three values: the known anime's episode total, the highest TMDB episode
    // number, and the room's episode. With 12 known, stills up to 13 and the room on episode 2,
    // this gives 1..13. With nothing known and no stills it is 1..room.episode, so the current
    // episode has a row whenever it is at least 1.
    val episodes = (1..maxOf(model.findKnownAnime(room.animeId)?.episodes ?: 0, tmdbEpisodes.value.keys.maxOrNull() ?: 0, room.episode)).toList()
    // While playing, the host's position moves on from the time it was written.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // While playing, this ticker refreshes now once a second so the shown time advances. When
    // paused, the effect returns and now stays put, which does not matter because positionAt
    // ignores the time while paused. When play resumes, now is set at once, before the first
    // delay.
    LaunchedEffect(room.isPlaying) {
        if (!room.isPlaying) return@LaunchedEffect
        while (true) {
            now.value = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // Example: positionMs 60_000, written at updatedAt 1_000 and read at 6_000, gives 65_000.
    // updatedAt is compared with System.currentTimeMillis, so both count epoch milliseconds.
    // coerceAtLeast(0) stops a clock reading earlier than updatedAt from moving the position
    // backwards; in that case the result is just positionMs.
    fun positionAt(timeMs: Long) = if (room.isPlaying) room.positionMs + (timeMs - room.updatedAt).coerceAtLeast(0L) else room.positionMs
    val positionMs = positionAt(now.value)
    val messages = model.watchRoomChatMessages

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AsyncImage(
                    model = room.animeCover, contentDescription = room.animeTitle, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(80.dp, 112.dp).clip(ottCardShape)
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(room.animeTitle, color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Episode ${room.episode}", color = ottTextSecondary, fontSize = 13.sp)
                    Text("${if (room.isPlaying) "Playing" else "Paused"} at ${formatTime(positionMs)}", color = ottPrimary, fontSize = 13.sp)
                    Text("Host: ${room.hostName} • ${room.members.size} watching", color = ottTextMuted, fontSize = 12.sp)
                    Text("Code: ${room.roomCode}", color = ottTextMuted, fontSize = 12.sp)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isHost) {
                    // The toggle sends a position computed from the clock at the moment of the
                    // tap, not the ticker value, which can be up to a second old.
                    Button(
                        onClick = { model.updateWatchPlaybackState(null, null, !room.isPlaying, positionAt(System.currentTimeMillis())) },
                        colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                        shape = ottPillShape
                    ) { Text(if (room.isPlaying) "Pause" else "Play") }
                }
                // Everyone gets Leave; only the host also gets End Room, which closes the room by
                // id.
                OutlinedButton(onClick = { model.leaveWatchTogetherRoom() }, shape = ottPillShape) { Text("Leave", color = ottTextPrimary) }
                if (isHost) {
                    OutlinedButton(onClick = { model.closeWatchTogetherRoom(room.id) }, shape = ottPillShape) { Text("End Room", color = ottTextPrimary) }
                }
            }
        }
        if (isHost) {
            items(
                episodes.size,
                key = HostPlaybackEpisodeItemsKeyWrapper({ it as Int }, episodes),
                contentType = HostPlaybackEpisodeItemsContentTypeWrapper(HostPlaybackEpisodeItemsContentTypeDefault, episodes)
            ) {
                // Choosing an episode sends it with playing set to true and position 0, so the
                // room starts that episode from the beginning. The row content also receives the
                // stills, the minimal Anime and room.episode.
                HostPlaybackEpisodeItemContent(episodes, tmdbEpisodes.value, dummyAnime, room.episode) { ep ->
                    model.updateWatchPlaybackState(ep, null, true, 0L)
                }(this, it)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Chat", color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(quickChats.size) { WatchTogetherChatTabItem(quickChats, model)(this, it) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(chatText.value, { chatText.value = it }, placeholder = { Text("Say something...") }, modifier = Modifier.weight(1f))
                    // The field is cleared only when the callback reports the send succeeded, so a
                    // failed message stays in place for another try.
                    Button(
                        onClick = { model.sendWatchRoomChatMessage(chatText.value) { sent -> if (sent) chatText.value = "" } },
                        colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                        shape = ottPillShape
                    ) { Text("Send") }
                }
            }
        }
        // Messages are keyed by index. The sender label falls back from display name to username
        // to "Otaku".
        items(messages.size) { index ->
            val message = messages[index]
            Column {
                Text(message.displayName ?: message.username ?: "Otaku", color = ottPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(message.message, color = ottTextPrimary, fontSize = 14.sp)
            }
        }
    }
}
