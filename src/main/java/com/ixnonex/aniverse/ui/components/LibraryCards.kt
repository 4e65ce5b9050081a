/*
 * Draws the library screen's cards: watchlist and manga-bookmark posters for grids, and history
 * rows for anime, manga and novels. All three history items map their record onto the private
 * LibraryHistoryRow. The rows differ only in subtitle, in the optional progress fraction, and in
 * the delete icon passed in. No card holds state; every tap goes to a callback from the caller.
 * Icons that are not from Material come from the WatchlistScreenKt holder in ComposableSingletons.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.WatchlistItem
import com.ixnonex.aniverse.data.manga.MangaBookmarkItem
import com.ixnonex.aniverse.data.manga.MangaBookmarkType
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.ui.screens.ComposableSingletons
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** Watchlist poster with status, episode progress, and edit / +1 / remove buttons. */
@Composable
fun WatchlistGridCard(item: WatchlistItem, onClick: () -> Unit, onEdit: () -> Unit, onIncrement: () -> Unit, onRemove: () -> Unit) {
    // The whole column opens the item. The IconButtons inside take their own taps, so pressing
    // them does not also fire onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Box {
            // The cover uses a fixed 142:205 poster ratio, so grid cells line up whatever image
            // size arrives.
            AsyncImage(
                model = item.cover,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(142f / 205f).clip(ottCardShape).background(Color(0x12FFFFFF))
            )
            // The first padding keeps the pill 6 dp off the corner, and the second padding is the
            // space inside the dark pill.
            Text(
                item.watchlistStatus.label,
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xCC000000)).padding(horizontal = 5.dp, vertical = 2.dp)
            )
            IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(32.dp)) {
                ComposableSingletons.WatchlistScreenKt.removeBookmarkIcon()
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = ottTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For example, progress 5 with 12 episodes reads "Ep 5 / 12", and an unknown total
            // gives "Ep 5".
            Text(
                "Ep ${item.progressEpisode}" + (item.episodes?.let { " / $it" } ?: ""),
                color = ottTextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            // The 26 dp buttons with small icons keep the progress line compact under the poster.
            IconButton(onClick = onIncrement, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Add, "+1 Episode", Modifier.size(16.dp), tint = Color.White)
            }
            IconButton(onClick = onEdit, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Edit, "Edit", Modifier.size(14.dp), tint = Color.White)
            }
        }
    }
}

/** Anime history row: resume plays the last episode, the row opens the title. */
@Composable
fun HistoryListItem(item: WatchHistoryItem, onPlay: () -> Unit, onCardClick: () -> Unit, onDelete: () -> Unit) {
    LibraryHistoryRow(
        cover = item.cover,
        title = item.displayTitle,
        subtitle = "Episode ${item.lastEpisode}" + (item.totalEpisodes?.let { " of $it" } ?: ""),
        progress = if (item.durationMs > 0) item.positionMs.toFloat() / item.durationMs else null,
        onPlay = onPlay,
        onCardClick = onCardClick,
        onDelete = onDelete,
        deleteIcon = ComposableSingletons.WatchlistScreenKt.removeFromHistoryIcon
    )
}

/**
 * Manga history row. A blank chapter title is dropped, so the subtitle reads "Chapter 7" instead
 * of "Chapter 7 • ".
 */
@Composable
fun MangaHistoryListItem(item: MangaHistoryItem, onPlay: () -> Unit, onCardClick: () -> Unit, onDelete: () -> Unit) {
    LibraryHistoryRow(
        cover = item.poster,
        title = item.title,
        subtitle = "Chapter ${item.chapterNumber}" + (item.chapterTitle?.takeIf { it.isNotBlank() }?.let { " • $it" } ?: ""),
        progress = if (item.pageCount > 0) (item.pageIndex + 1).toFloat() / item.pageCount else null,
        onPlay = onPlay,
        onCardClick = onCardClick,
        onDelete = onDelete,
        deleteIcon = ComposableSingletons.WatchlistScreenKt.removeFromHistoryIcon2
    )
}

/**
 * Novel history row. The subtitle falls back to the chapter slug when the chapter title is blank,
 * and it never shows a progress bar.
 */
@Composable
fun NovelHistoryListItem(item: NovelHistoryItem, onRead: () -> Unit, onClick: () -> Unit, onRemove: () -> Unit) {
    LibraryHistoryRow(
        cover = item.cover,
        title = item.title,
        subtitle = item.lastChapterTitle.ifBlank { item.lastChapterSlug },
        progress = null,
        onPlay = onRead,
        onCardClick = onClick,
        onDelete = onRemove,
        deleteIcon = ComposableSingletons.WatchlistScreenKt.removeFromHistoryIcon3
    )
}

/**
 * Shared history row: cover, title, subtitle and an optional thin progress bar, then the resume
 * and delete buttons. A tap anywhere else on the row goes to onCardClick.
 */
@Composable
private fun LibraryHistoryRow(
    cover: String?,
    title: String,
    subtitle: String,
    progress: Float?,
    onPlay: () -> Unit,
    onCardClick: () -> Unit,
    onDelete: () -> Unit,
    deleteIcon: @Composable () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clip(ottCardShape).background(ottSurface).clickable(onClick = onCardClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = cover,
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(56.dp).height(78.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x12FFFFFF))
        )
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = ottTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = ottTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = ottPrimary,
                    trackColor = Color(0x22FFFFFF)
                )
            }
        }
        IconButton(onClick = onPlay) {
            Icon(Icons.Default.PlayArrow, "Resume", tint = Color.White)
        }
        // The delete icon differs between the history kinds, so each kind passes in its own.
        IconButton(onClick = onDelete) { deleteIcon() }
    }
}

/** Manga bookmark poster; a chapter or page bookmark shows where it points. */
@Composable
fun MangaBookmarkGridCard(item: MangaBookmarkItem, onClick: () -> Unit, onInfoClick: () -> Unit, onRemove: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Box {
            AsyncImage(
                model = item.poster,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(142f / 205f).clip(ottCardShape).background(Color(0x12FFFFFF))
            )
            // The info and remove buttons sit together in the poster's top-right corner, with info
            // first.
            Row(Modifier.align(Alignment.TopEnd)) {
                IconButton(onClick = onInfoClick, modifier = Modifier.size(30.dp)) {
                    ComposableSingletons.WatchlistScreenKt.searchIcon()
                }
                IconButton(onClick = onRemove, modifier = Modifier.size(30.dp)) {
                    ComposableSingletons.WatchlistScreenKt.removeBookmarkRedIcon()
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = ottTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            when (item.bookmarkType) {
                // A series bookmark shows its latest chapter when known, otherwise the manga type,
                // and otherwise "Manga".
                MangaBookmarkType.SERIES -> item.latestChapter?.let { "Latest: Ch. $it" } ?: (item.type ?: "Manga")
                // When the chapter number is missing, the label is only "Chapter " with nothing
                // after it.
                MangaBookmarkType.CHAPTER -> "Chapter ${item.chapterNumber ?: ""}"
                // pageIndex starts at zero, so index 0 shows "Page 1".
                MangaBookmarkType.PAGE -> "Chapter ${item.chapterNumber ?: ""} • Page ${item.pageIndex + 1}"
            },
            color = ottTextMuted,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
