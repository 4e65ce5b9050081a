/*
 * Shows the offline downloads screen from DownloadManager's state flows: every task row comes
 * first, then the downloaded items of whichever tab is selected, all in one lazy list.
 * DownloadsScreen collects the task list and the three downloaded lists, asks the manager to
 * rescan once on entry, and hands each row to DownloadTaskRow or to the per-type item content
 * objects. DownloadTaskRow turns a task's status into its subtitle, progress bar and buttons, and
 * sends cancel, dismiss and retry back to the same manager. The only local state is the selected
 * tab index.
 */
package com.ixnonex.aniverse.ui.screens

// The screen lives in this file rather than DownloadsScreen.kt: the Compose compiler would
// generate ComposableSingletons$DownloadsScreenKt for that file, which
// ComposableSingletonsDownloadsScreenKt.kt already declares.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.download.DownloadTaskInfo
import com.ixnonex.aniverse.data.download.DownloadType
import com.ixnonex.aniverse.data.extractor.DirectStreamResolver
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Offline library: active downloads with progress on top, then the downloaded anime, manga and
 * novels that DownloadManager finds under filesDir/downloads.
 */
@Composable
fun DownloadsScreen(
    model: MainViewModel,
    onBack: () -> Unit,
    onPlayerOpen: (Int, Int) -> Unit,
    onNovelReaderOpen: (String, String) -> Unit,
    onMangaReaderOpen: (String, String) -> Unit
) {
    val dm = model.downloadManager
    // collectAsState recomposes the screen whenever the manager emits a new task list or
    // downloaded list.
    val tasks by dm.tasks.collectAsState()
    val anime by dm.downloadedAnime.collectAsState()
    val manga by dm.downloadedManga.collectAsState()
    val novels by dm.downloadedNovels.collectAsState()
    // Tab 0 is anime, 1 manga and anything else novels. Plain remember means the choice is not
    // kept if the activity is recreated.
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the rescan runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { dm.refreshDownloadedLists() }

    Column(Modifier.fillMaxSize().background(ottBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = `ComposableSingletons$DownloadsScreenKt`.backIcon)
            Text("Downloads", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clear appears only while at least one task has finished or failed. Queued or
            // downloading tasks alone never show it.
            if (tasks.any { it.status == DownloadStatus.COMPLETED || it.status == DownloadStatus.FAILED }) {
                TextButton(onClick = { dm.clearCompletedTasks() }) { Text("Clear", color = ottTextSecondary) }
            }
        }
        TabRow(selectedTabIndex = tab, containerColor = Color.Transparent, contentColor = Color.White) {
            // Each label carries its list's size, e.g. three manga gives "Manga (3)". The order
            // here must match the when branches and the list indexed below.
            listOf("Anime (${anime.size})", "Manga (${manga.size})", "Novels (${novels.size})").forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label, fontSize = 13.sp) })
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tasks are listed on every tab, ahead of that tab's items.
            items(tasks.size) { i -> DownloadTaskRow(tasks[i], model) }
            when (tab) {
                0 -> {
                    // The content object is built once per list composition and invoked per index,
                    // with the item scope as its receiver through with.
                    val content = DownloadsScreenAnimeItemContent(anime, model, onPlayerOpen)
                    items(anime.size) { i -> with(content) { invoke(i) } }
                }
                1 -> {
                    val content = DownloadsScreenMangaItemContent(manga, model, onMangaReaderOpen)
                    items(manga.size) { i -> with(content) { invoke(i) } }
                }
                else -> {
                    val content = DownloadsScreenNovelItemContent(novels, model, onNovelReaderOpen)
                    items(novels.size) { i -> with(content) { invoke(i) } }
                }
            }
            // Only the three Tab clicks set tab, so it stays in 0..2 and picks the same list the
            // when shows. The empty message can appear below active task rows.
            if (listOf(anime, manga, novels)[tab].isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                        Text("No downloads yet", color = ottTextMuted, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/** One active or finished task: progress while running, Cancel; on failure Try Another Server / Dismiss. */
@Composable
private fun DownloadTaskRow(task: DownloadTaskInfo, model: MainViewModel) {
    val dm = model.downloadManager
    Column(Modifier.fillMaxWidth().clip(ottCardShape).background(ottSurface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(task.itemTitle, color = ottTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    "${task.title} • " + when (task.status) {
                        DownloadStatus.COMPLETED -> "Completed"
                        DownloadStatus.FAILED -> "Failed"
                        else -> "${task.percentage}%" + (if (task.speed.isNotBlank()) " • ${task.speed}" else "")
                    },
                    color = ottTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            val failed = task.status == DownloadStatus.FAILED
            // Both icons make the same cancelTask call, keyed by type, item id and chapter id.
            // Only the icon differs: dismiss for a failed task, cancel for every other status,
            // including completed.
            IconButton(
                onClick = { dm.cancelTask(task.type, task.itemId, task.chapterId) },
                content = if (failed) `ComposableSingletons$DownloadsScreenKt`.dismissIcon else `ComposableSingletons$DownloadsScreenKt`.cancelIcon
            )
        }
        // The bar shows only while queued or downloading. Progress is clamped to 0..1 so values
        // outside that range still draw a valid bar.
        if (task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.QUEUED) {
            LinearProgressIndicator(
                progress = { task.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = ottPrimary,
                trackColor = Color(0x22FFFFFF)
            )
        }
        if (task.status == DownloadStatus.FAILED) {
            // Error text is shown only when the task carries one.
            task.error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 11.sp) }
            // Retry needs numeric ids: an itemId "21" and chapterId "5" parse, while a non-numeric
            // id gives null and hides the button.
            val animeId = task.itemId.toIntOrNull()
            val episode = task.chapterId.toIntOrNull()
            // Only anime tasks offer Try Another Server; failed manga and novel tasks get just the
            // error and Dismiss.
            if (task.type == DownloadType.ANIME && animeId != null && episode != null) {
                // A missing audio label becomes "Default", which contains no "DUB" and so asks for
                // sub providers. next is null when no other provider exists and is passed on as it
                // is. A missing cover becomes an empty string and a missing quality "Auto HD".
                Button(
                    onClick = {
                        val audio = task.audio ?: "Default"
                        // Another server: the first default direct provider other than the one that failed.
                        val next = DirectStreamResolver.getDefaultDirectProviders(if (audio.contains("DUB", true)) "dub" else "sub")
                            .firstOrNull { it.id != task.providerId }
                        dm.retryAnimeDownload(Anime(id = animeId, title = task.itemTitle, cover = task.cover ?: ""), episode, next, task.title, task.quality ?: "Auto HD", audio)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                    content = `ComposableSingletons$DownloadsScreenKt`.tryAnotherServerButtonContent
                )
            }
        }
    }
}
