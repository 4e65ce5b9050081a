package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.download.DownloadTaskInfo
import com.ixnonex.aniverse.data.novel.NovelChapterContent
import com.ixnonex.aniverse.data.novel.NovelFontFamily
import com.ixnonex.aniverse.data.novel.NovelPageStyle
import com.ixnonex.aniverse.data.novel.NovelReaderSettings
import com.ixnonex.aniverse.data.novel.NovelReaderTheme
import com.ixnonex.aniverse.data.novel.NovelTextColor
import com.ixnonex.aniverse.viewmodel.MainViewModel

@Composable
private fun ChapterNavigationBar(
    chapter: NovelChapterContent,
    onNavigate: (String) -> Unit,
    accentColor: Color,
    readProgress: State<Float>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xE6000000))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = { chapter.prevChapterSlug?.let { onNavigate(it) } },
            enabled = chapter.prevChapterSlug != null
        ) {
            Icon(
                Icons.Default.ChevronLeft,
                contentDescription = "Previous Chapter",
                tint = if (chapter.prevChapterSlug != null) Color.White else Color(0x40FFFFFF)
            )
        }
        Text(
            "${(readProgress.value * 100).toInt()}%",
            color = accentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        IconButton(
            onClick = { chapter.nextChapterSlug?.let { onNavigate(it) } },
            enabled = chapter.nextChapterSlug != null
        ) {
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = "Next Chapter",
                tint = if (chapter.nextChapterSlug != null) Color.White else Color(0x40FFFFFF)
            )
        }
    }
}

// Queues the chapter for offline reading unless it is already downloaded.
private fun maybeDownloadChapter(
    isDownloaded: Boolean,
    viewModel: MainViewModel,
    novelSlug: String,
    chapterSlug: String,
    chapter: NovelChapterContent
): Unit {
    // Does nothing when already downloaded, so a repeat call does not queue the same chapter
    // again.
    if (!isDownloaded) {
        // The display name is the slug with hyphens turned into spaces, so "my-novel" becomes "my
        // novel".
        viewModel.downloadNovelChapter(novelSlug, novelSlug.replace("-", " "), "", chapterSlug, chapter.title)
    }
}

/**
 * Each update helper sends a copy of the given settings with one field replaced. All other fields
 * keep the values from that settings object.
 */
private fun updatePageStyle(settings: NovelReaderSettings, viewModel: MainViewModel, title: NovelPageStyle): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(pageStyle = title))
}

private fun updateTheme(settings: NovelReaderSettings, viewModel: MainViewModel, moon: NovelReaderTheme): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(theme = moon))
}

private fun updateTextColor(settings: NovelReaderSettings, viewModel: MainViewModel, palette: NovelTextColor): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(textColor = palette))
}

private fun updateFontSize(settings: NovelReaderSettings, viewModel: MainViewModel, size: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(fontSize = size))
}

private fun updateFontFamily(settings: NovelReaderSettings, viewModel: MainViewModel, serif: NovelFontFamily): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(fontFamily = serif))
}

private fun updateLineHeight(settings: NovelReaderSettings, viewModel: MainViewModel, lineHeight: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(lineHeight = lineHeight))
}

private fun updateShowProgress(settings: NovelReaderSettings, viewModel: MainViewModel, show: Boolean): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(showProgress = show))
}

private fun updateKeepScreenOn(settings: NovelReaderSettings, viewModel: MainViewModel, keepOn: Boolean): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(keepScreenOn = keepOn))
}

private fun updateParagraphSpacing(settings: NovelReaderSettings, viewModel: MainViewModel, spacing: Float): Unit {
    viewModel.updateNovelReaderSettings(settings.copy(paragraphSpacing = spacing))
}

/**
 * Reads State.value, so a caller in composition recomposes when the list changes.
 */
private fun downloadedUrls(state: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> {
    return state.value
}

private fun readProgress(state: State<Float>): Float {
    return state.value
}
