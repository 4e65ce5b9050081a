/*
 * Renders the downloads screen's three card kinds, for anime, manga and novels, on one shared
 * frame. The frame shows a cover, a title, a subtitle with count and size, and a delete-all
 * button, followed by one row per downloaded episode or chapter. Each card reads its list of items
 * from the view model's download manager and wires the play, open and delete callbacks. Anime
 * deletes go through the view model, while manga and novel deletes call the download manager
 * directly. Byte totals are shown in binary units by formatSize.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.download.DownloadedAnime
import com.ixnonex.aniverse.data.download.DownloadedManga
import com.ixnonex.aniverse.data.download.DownloadedNovel
import com.ixnonex.aniverse.ui.screens.`ComposableSingletons$DownloadsScreenKt` as Icons
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/** A downloaded anime and its episodes: Play opens the player, the bin deletes. */
@Composable
fun DownloadedAnimeCard(anime: DownloadedAnime, vm: MainViewModel, onPlayEpisode: (Int) -> Unit) {
    // The list is read once and read again only when a different, non-equal DownloadedAnime is
    // passed in.
    val episodes = remember(anime) { vm.downloadManager.getDownloadedEpisodesForAnime(anime.animeId) }
    // The trailing lambda becomes the rows slot of DownloadedCardFrame and is drawn under the
    // header.
    DownloadedCardFrame(anime.cover, anime.title, "${anime.episodesCount} episodes • ${formatSize(anime.totalSizeBytes)}", { vm.deleteDownloadedAnime(anime.animeId) }, Icons.deleteAnimeIcon) {
        episodes.forEach { ep ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Uses "Episode N" when the episode has no title. The weight lets the label shrink
                // so the two buttons stay visible.
                Text(ep.episodeTitle ?: "Episode ${ep.episode}", color = ottTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Button(
                    onClick = { onPlayEpisode(ep.episode) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    modifier = Modifier.height(30.dp),
                    content = Icons.playButtonContent
                )
                // Deletes a single episode, identified by the anime id together with the episode
                // number.
                IconButton(onClick = { vm.deleteDownloadedAnimeEpisode(anime.animeId, ep.episode) }, content = Icons.deleteEpisodeIcon)
            }
        }
    }
}

/** A downloaded manga and its chapters: a chapter opens the reader, the bin deletes. */
@Composable
fun DownloadedMangaCard(manga: DownloadedManga, vm: MainViewModel, onReadChapter: (String) -> Unit) {
    val dm = vm.downloadManager
    // The chapter list is remembered per manga value, so it is read again only when a different,
    // non-equal manga is passed in.
    val chapters = remember(manga) { dm.getDownloadedChaptersForManga(manga.mangaId) }
    DownloadedCardFrame(manga.poster, manga.title, "${manga.chaptersCount} chapters • ${formatSize(manga.totalSizeBytes)}", { dm.deleteDownloadedManga(manga.mangaId) }, Icons.deleteMangaIcon) {
        // Example label: chapter 12 titled "Dawn" reads "Chapter 12 • Dawn", and with no title it
        // reads just "Chapter 12". Opening a chapter passes its chapterId.
        chapters.forEach { ch ->
            DownloadedChapterRow("Chapter ${ch.chapterNumber}" + (ch.chapterTitle?.let { " • $it" } ?: ""), { onReadChapter(ch.chapterId) }, { dm.deleteDownloadedMangaChapter(manga.mangaId, ch.chapterId) }, Icons.deleteMangaChapterIcon)
        }
    }
}

/** A downloaded novel and its chapters: a chapter opens the reader, the bin deletes. */
@Composable
fun DownloadedNovelCard(novel: DownloadedNovel, vm: MainViewModel, onReadChapter: (String) -> Unit) {
    val dm = vm.downloadManager
    // Novels and their chapters are identified by slugs rather than ids, both when opening and
    // when deleting.
    val chapters = remember(novel) { dm.getDownloadedChaptersForNovel(novel.novelSlug) }
    DownloadedCardFrame(novel.cover, novel.title, "${novel.chaptersCount} chapters • ${formatSize(novel.totalSizeBytes)}", { dm.deleteDownloadedNovel(novel.novelSlug) }, Icons.deleteNovelIcon) {
        chapters.forEach { ch ->
            DownloadedChapterRow(ch.title, { onReadChapter(ch.chapterSlug) }, { dm.deleteDownloadedNovelChapter(novel.novelSlug, ch.chapterSlug) }, Icons.deleteNovelChapterIcon)
        }
    }
}

/**
 * Shared card layout. The rows are called inside the same Column as the header, so every row also
 * gets the 6 dp spacing.
 */
@Composable
private fun DownloadedCardFrame(
    cover: String?,
    title: String,
    subtitle: String,
    onDeleteAll: () -> Unit,
    deleteIcon: @Composable () -> Unit,
    rows: @Composable () -> Unit
) {
    Column(Modifier.fillMaxWidth().clip(ottCardShape).background(ottSurface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = cover,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(52.dp).height(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x12FFFFFF))
            )
            // The weight gives the text all the space between the cover and the delete button, so
            // a long title is cut with an ellipsis instead of pushing the button off the card.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, color = ottTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = ottTextMuted, fontSize = 11.sp)
            }
            IconButton(onClick = onDeleteAll, content = deleteIcon)
        }
        rows()
    }
}

@Composable
private fun DownloadedChapterRow(title: String, onOpen: () -> Unit, onDelete: () -> Unit, deleteIcon: @Composable () -> Unit) {
    // Clipping before clickable keeps the press highlight inside the rounded shape. Only start
    // padding is set, because the trailing IconButton supplies its own spacing on the right.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpen).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ottTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        IconButton(onClick = onDelete, content = deleteIcon)
    }
}

/**
 * Uses binary thresholds: 1 GiB or more shows GB with one decimal, 1 MiB or more shows MB, and
 * anything smaller shows whole KB by integer division. For example, 5,242,880 gives "5.0 MB", 1536
 * gives "1 KB", and 500 gives "0 KB". The decimal separator follows the default locale.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "${bytes / 1024} KB"
}
