/*
 * Draws one row of a novel's chapter list for a lazy list, and the caller invokes the instance
 * once for each index. The chapter at that index is compared with the last-read slug to choose the
 * highlight colours and the badge. The shared download-task list and the manager's
 * downloaded-novels flow together decide whether the trailing slot shows progress or a
 * download/delete button. Tapping the card opens the chapter through the caller's callback, while
 * the button works through the view model.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.data.download.DownloadStatus
import com.ixnonex.aniverse.data.download.DownloadTaskInfo
import com.ixnonex.aniverse.data.novel.NovelChapter
import com.ixnonex.aniverse.data.novel.NovelDetail
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Holds the list-level inputs once, so a row needs only an index. The task list is passed as a
 * State and read inside invoke, so composition subscribes to it there.
 */
internal class NovelChapterItemContent(
    private val items: List<NovelChapter>,
    private val lastReadChapter: String?,
    private val onReadChapter: (String, NovelChapter) -> Unit,
    private val novelSlug: String,
    private val downloadTasksState: State<List<DownloadTaskInfo>>,
    private val vm: MainViewModel,
    private val novel: NovelDetail
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val chapter = items[index]
        // An exact slug match drives the tinted background, border, title colour and READING
        // badge.
        val isLastRead = lastReadChapter == chapter.slug
        val tasks = downloadTasksState.value
        // Keyed on the task list and the downloaded list so the on-disk check reruns when a task
        // finishes or a chapter is deleted, rather than on every recomposition.
        val downloadedNovels = vm.downloadManager.downloadedNovels.collectAsState().value
        // chapter.slug is in the keys, so a slot reused for another index recomputes rather than
        // keeping the old answer.
        val downloaded = remember(tasks, downloadedNovels, chapter.slug) {
            vm.downloadManager.isNovelChapterDownloaded(novelSlug, chapter.slug)
        }
        // Takes the first task whose novel and chapter ids both match, or null when there is none.
        // A task for the same chapter slug under another novel is ignored.
        val downloadInfo = remember(tasks, chapter.slug) {
            tasks.find { it.itemId == novelSlug && it.chapterId == chapter.slug }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isLastRead) Color(0x20E50914) else Color(0x10FFFFFF))
                .border(1.dp, if (isLastRead) Color(0x80E50914) else Color(0x18FFFFFF), RoundedCornerShape(10.dp))
                .clickable { onReadChapter(novelSlug, chapter) }
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // The weight gives the title column all remaining width, which keeps the trailing
                // controls at their natural size.
                Column(modifier = Modifier.weight(1f)) {
                    Text(chapter.title, color = if (isLastRead) Color(0xFFFFB3B3) else Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    // The release time shows only when it is non-null and not blank.
                    chapter.releaseTime?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = ottTextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only a downloading or queued task shows percentage and spinner. Any other
                    // status, or no task, falls through to the button.
                    if (downloadInfo != null && (downloadInfo.status == DownloadStatus.DOWNLOADING || downloadInfo.status == DownloadStatus.QUEUED)) {
                        Text("${downloadInfo.percentage}%", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                    } else {
                        // Starts a download when the chapter is not on disk and deletes it
                        // otherwise. The icon updates once tasks or downloadedNovels change and
                        // re-key the check above.
                        IconButton(onClick = {
                            if (!downloaded) vm.downloadNovelChapter(chapter, novel)
                            else vm.downloadManager.deleteDownloadedNovelChapter(novelSlug, chapter.slug)
                        }, modifier = Modifier.size(28.dp)) { DownloadedIcon(downloaded)() }
                    }
                    // The pill badge repeats the last-read highlight for this row.
                    if (isLastRead) {
                        Box(modifier = Modifier.clip(ottPillShape).background(Color(0x30E50914)).border(0.8.dp, Color(0x80E50914), ottPillShape).padding(horizontal = 8.dp, vertical = 3.dp)) {
                            Text("READING", color = Color(0xFFFF8A8A), fontSize = 9.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}
