/*
 * Shows one novel's details from MainViewModel state. While selectedNovel is null, it shows a
 * spinner or an error with a retry button. Once the novel is loaded, it shows a lazy list made of
 * a header item, one row per loaded chapter and a load-more footer while pages remain. The read
 * button resumes at the chapter recorded for this slug in the reading history. Chapter rows
 * receive the download manager's task state. A top bar with back and share buttons floats over
 * both states.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Novel details: cover, meta, synopsis, a read/continue button and the paged chapter list with
 * per-chapter download. Loading and error states keep the back button.
 */
@Composable
fun NovelDetailScreen(
    model: MainViewModel,
    novelSlug: String,
    onBack: () -> Unit,
    onReadChapter: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // Collected as Compose state so updates to download tasks recompose the screen; the state is
    // passed into the chapter rows.
    val tasksState = model.downloadManager.tasks.collectAsState()
    val novel = model.selectedNovel
    Box(modifier = Modifier.fillMaxSize().background(ottBg)) {
        if (novel == null) {
            Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val error = model.novelDetailError
                // The spinner also shows before any load has started, when there is no error and
                // loading is false. The error text and retry show only when loading is false and
                // an error is set.
                if (model.novelDetailLoading || error == null) {
                    CircularProgressIndicator(color = ottPrimary)
                } else {
                    Text(error, color = ottTextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retrying reloads the details for the same slug.
                    Button(
                        onClick = { model.loadNovelDetail(novelSlug) },
                        shape = ottPillShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        content = ComposableSingletonsNovelDetailScreen.lambda2129063823
                    )
                }
            }
        } else {
            val chapters = model.novelChapters
            // The slug of the last chapter read for this novel, or null if it has none.
            val lastRead = model.novelHistory[novelSlug]
            // Builds the click action for a chapter and runs it at once, so rows can open a
            // chapter directly.
            val openChapter = { slug: String, ch: com.ixnonex.aniverse.data.novel.NovelChapter -> NovelReadChapterClick(onReadChapter, slug, ch)() }
            val chapterRow = NovelChapterItemContent(chapters, lastRead, openChapter, novelSlug, tasksState, model, novel)
            // The 90dp bottom padding lets the last rows scroll clear of content drawn over the
            // screen's bottom edge.
            LazyColumn(contentPadding = PaddingValues(bottom = 90.dp)) {
                item {
                    // The 64dp top padding under the status bar keeps the cover below the floating
                    // back and share row.
                    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 64.dp)) {
                        AsyncImage(
                            model = novel.cover,
                            contentDescription = novel.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.width(120.dp).height(176.dp).clip(ottCardShape).background(Color(0x12FFFFFF))
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(novel.title, color = ottTextPrimary, fontSize = 19.sp, fontWeight = FontWeight.Black)
                            // listOfNotNull drops missing fields. For example, author "A", status
                            // null, chaptersCount 120, rating null and views null produce the two
                            // lines "A" and "120 chapters".
                            listOfNotNull(novel.author, novel.status, novel.chaptersCount?.let { "$it chapters" }, novel.rating?.let { "★ $it" }, novel.views)
                                .forEach { Text(it, color = ottTextSecondary, fontSize = 12.sp) }
                            if (novel.genres.isNotEmpty()) Text(novel.genres.joinToString(" • "), color = ottTextSecondary, fontSize = 11.sp)
                        }
                    }
                    // Continues at the last read chapter, also when its page of the list is not
                    // loaded yet, else starts at the first one.
                    val resume = chapters.find { it.slug == lastRead }
                        ?: model.novelHistoryList.find { it.slug == novelSlug && it.lastChapterSlug == lastRead }
                            ?.let { com.ixnonex.aniverse.data.novel.NovelChapter(it.lastChapterSlug, it.lastChapterTitle) }
                    // Falls back to the first loaded chapter. With no loaded chapters and no
                    // history entry, no read button is shown.
                    val start = resume ?: chapters.firstOrNull()
                    if (start != null) {
                        Button(
                            onClick = NovelReadChapterClick(onReadChapter, novelSlug, start),
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            shape = ottPillShape,
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                        ) { Text(if (resume != null) "Continue: ${start.title}" else "Start Reading", fontWeight = FontWeight.Bold) }
                    }
                    if (novel.synopsis.isNotBlank()) {
                        Text(novel.synopsis, color = ottTextSecondary, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                    Text("Chapters", color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                }
                // Each chapter row comes from the shared row builder made above, indexed into the
                // chapters list.
                items(chapters.size) { chapterRow(this, it) }
                // The footer shows only while loaded pages are below the maximum. It shows a
                // spinner during a page load, else a Load More button.
                if (model.novelChaptersPage < model.novelChaptersMaxPage) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            if (model.novelChaptersLoading) CircularProgressIndicator(Modifier.size(24.dp), color = ottPrimary)
                            else Button(onClick = { model.loadMoreNovelChapters(novelSlug) }, shape = ottPillShape) { Text("Load More") }
                        }
                    }
                }
            }
        }
        // Placed last in the Box so it draws on top of the list or the loading state. The share
        // button appears only once the novel is loaded.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            IconButton(onClick = onBack, modifier = Modifier.clip(CircleShape).background(Color(0x60000000)), content = ComposableSingletonsNovelDetailScreen.lambdaNeg421441748)
            if (novel != null) {
                IconButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${novel.title} zenkai://novel/${novel.slug}")
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    modifier = Modifier.clip(CircleShape).background(Color(0x60000000)),
                    content = ComposableSingletonsNovelDetailScreen.lambda327874576
                )
            }
        }
    }
}
