/*
 * Shows one manga's details and chapter list, loading them once per weebId from the view model's
 * detail cache or from MangaRepository. All per-manga state is remembered with weebId as key, so
 * opening another id starts again from the loading state. The resolved id, which can differ from
 * weebId, lives in a state holder shared with chapter rows, the bookmark button and sharing.
 * Chapters are filtered by the selected volume and then capped at shownCount, which each press of
 * the button at the bottom raises by 50.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

// Manga detail overlay: loads the series itself (openMangaDetail only sets the id), then shows
// info, volume filter and the chapter list 50 at a time.
@Composable
fun MangaDetailScreen(
    model: MainViewModel,
    weebId: String,
    onBack: () -> Unit,
    onReadChapter: (String, String) -> Unit
) {
    val context = LocalContext.current
    // Holds weebId until the load supplies the resolved id. The holder itself, not its value, is
    // passed to the chapter content so rows see the update.
    val currentMangaIdState = remember(weebId) { mutableStateOf(weebId) }
    val infoState = remember(weebId) { mutableStateOf<MangaInfo?>(null) }
    var chapters by remember(weebId) { mutableStateOf<List<MangaChapter>>(emptyList()) }
    var loading by remember(weebId) { mutableStateOf(true) }
    val selectedVolumeState = remember(weebId) { mutableStateOf<String?>(null) }
    var shownCount by remember(weebId) { mutableIntStateOf(50) }
    // The task-list state is passed whole to the chapter rows so they read the latest tasks
    // themselves.
    val downloadTasksState = model.downloadManager.tasks.collectAsState()

    // Runs on entry and again when weebId changes. loading is cleared at the end on the cache
    // path, the success path and the failure path.
    LaunchedEffect(weebId) {
        val cached = model.mangaDetailCache[weebId]
        if (cached != null) {
            currentMangaIdState.value = cached.resolvedId
            infoState.value = cached.info
            chapters = cached.chapters
        } else {
            try {
                // The title of a known manga with this id, or null, is passed along with weebId.
                val (resolvedId, info, fetched) = MangaRepository.resolveMangaDetails(weebId, model.findKnownManga(weebId)?.title)
                currentMangaIdState.value = resolvedId
                infoState.value = info
                // When the details call returns no chapters, a second fetch asks for them by the
                // resolved id.
                chapters = fetched.ifEmpty { MangaRepository.getChapters(resolvedId) }
                // Only results with info are cached, so a chapters-only result is fetched again on
                // the next visit.
                if (info != null) model.mangaDetailCache[weebId] = MainViewModel.CachedMangaDetail(resolvedId, info, chapters)
            } catch (e: Exception) {
                // A failure is only logged. State already set stays, and if nothing was set the
                // screen falls through to the error view.
                android.util.Log.w("MangaDetailScreen", "Load failed: ${e.message}")
            }
        }
        loading = false
    }

    val info = infoState.value
    val mangaId = currentMangaIdState.value
    Box(Modifier.fillMaxSize().background(ottBg)) {
        if (loading) {
            CircularProgressIndicator(color = ottPrimary, modifier = Modifier.align(Alignment.Center))
        } else if (info == null && chapters.isEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Couldn't load this manga.", color = ottTextSecondary)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onBack, content = ComposableSingletonsMangaDetailScreen.lambda596116838)
            }
        } else {
            val historyItem = model.getMangaHistoryItem(mangaId)
            // Drops null, blank and literal "null" volumes and keeps first-seen order, e.g. "1",
            // "1", null, "null", "2" gives "1", "2". Recomputed only when chapters changes.
            val volumes = remember(chapters) { chapters.mapNotNull { it.volume?.takeIf { v -> v.isNotBlank() && !v.equals("null", true) } }.distinct() }
            // A null selection keeps every chapter; otherwise the raw volume must equal the
            // selected one.
            val filtered = chapters.filter { selectedVolumeState.value == null || it.volume == selectedVolumeState.value }
            // Example: 130 filtered chapters with shownCount 50 show 50 rows and the button. Two
            // presses raise it to 150, so all 130 show and the button disappears. Changing the
            // volume does not reset shownCount.
            val visible = filtered.take(shownCount)
            // The chapter click ignores its first argument and builds and runs a
            // MangaReadChapterClick on each tap, passing the id state holder rather than its
            // current value.
            val chapterContent = MangaChapterItemContent(
                visible, historyItem, model, weebId,
                { _, ch -> MangaReadChapterClick(onReadChapter, ch, currentMangaIdState)() },
                currentMangaIdState, downloadTasksState, infoState
            )
            // Title order: loaded info, then the known manga, then "Manga".
            val title = info?.title ?: model.findKnownManga(weebId)?.title ?: "Manga"
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
                item {
                    Column {
                        Row(Modifier.fillMaxWidth().padding(16.dp)) {
                            AsyncImage(
                                model = info?.poster,
                                contentDescription = title,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.width(110.dp).height(160.dp).clip(ottCardShape)
                            )
                            Column(Modifier.padding(start = 14.dp).weight(1f)) {
                                Text(title, color = ottTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                // Joins only the fields present, e.g. type and status give "Manga
                                // • Ongoing". Nothing is shown when all three are null.
                                listOfNotNull(info?.type, info?.status, info?.rating).joinToString(" • ").takeIf { it.isNotEmpty() }?.let {
                                    Text(it, color = ottTextSecondary, fontSize = 12.sp)
                                }
                                if (info?.genres?.isNotEmpty() == true) Text(info.genres.joinToString(", "), color = ottTextSecondary, fontSize = 11.sp)
                                Spacer(Modifier.height(10.dp))
                                // Reading mangaBookmarks redraws the label after a toggle.
                                val isBookmarked = model.mangaBookmarks.isNotEmpty() && model.isMangaBookmarked(mangaId)
                                // The toggle uses the resolved id, "Manga" when the type is
                                // missing, and the number of the last chapter in list order.
                                OutlinedButton(onClick = {
                                    model.toggleMangaBookmark(mangaId, title, info?.poster, info?.type ?: "Manga", chapters.lastOrNull()?.number)
                                }) { Text(if (isBookmarked) "Bookmarked" else "Bookmark", color = ottTextPrimary, fontSize = 12.sp) }
                            }
                        }
                        Row(Modifier.padding(horizontal = 8.dp)) {
                            IconButton(onClick = onBack, content = ComposableSingletonsMangaDetailScreen.lambdaNeg951830308)
                            // The shared text is the title plus a custom-scheme link built from
                            // the resolved id. FLAG_ACTIVITY_NEW_TASK lets startActivity work even
                            // when the context is not an Activity.
                            IconButton(onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$title\nzenkai://manga/$mangaId")
                                context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }, content = ComposableSingletonsMangaDetailScreen.lambda42092920)
                        }
                        // Blank descriptions are skipped, and long ones are cut to six lines.
                        info?.description?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = ottTextSecondary, fontSize = 12.sp, maxLines = 6, modifier = Modifier.padding(horizontal = 16.dp))
                        }
                        // The count covers every chapter matching the volume filter, not only the
                        // rows shown.
                        Text("Chapters (${filtered.size})", color = ottTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                        if (volumes.isNotEmpty()) {
                            // The volume chips read and set the same selection state the chapter
                            // filter uses.
                            val volumeContent = NestedVolumeItemContent(volumes, selectedVolumeState)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                                items(volumes.size) { i -> volumeContent(this, i) }
                            }
                        }
                    }
                }
                // Chapter rows follow the header item, one per visible chapter.
                items(visible.size) { i -> chapterContent(this, i) }
                // The show-more button appears only while filtered chapters remain hidden.
                if (filtered.size > visible.size) {
                    item {
                        Button(
                            onClick = { shownCount += 50 },
                            colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            content = ComposableSingletonsMangaDetailScreen.lambdaNeg895476735
                        )
                    }
                }
            }
        }
    }
}
