/*
 * Provides the home screen's building blocks: a section header, a poster card, a ranked top-ten
 * row, and one continue-watching row that mixes anime, manga and novel history. The
 * continue-watching row wraps each history list in UnifiedHistoryEntry, merges them newest first,
 * and keys each LazyRow item by the entry's key. Item content for both rows is delegated to
 * separate objects that are built once per input and called with an item index.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.WatchHistoryItem
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.novel.NovelHistoryItem
import com.ixnonex.aniverse.ui.animation.mediaCardPhysics
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * A bold 18 sp title over a 12 sp subtitle. It has 18 dp side padding to line up with the rows' 18
 * dp content padding, and 8 dp below it.
 */
@Composable
fun OttSectionHeader(title: String, subtitle: String) {
    Column(modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 8.dp)) {
        Text(title, color = ottTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = ottTextSecondary, fontSize = 12.sp)
    }
}

/** Poster, title and "year • format" line; 142 dp wide unless the caller sizes it. */
@Composable
fun OttPosterCard(anime: Anime, onClick: () -> Unit, modifier: Modifier = Modifier.width(142.dp)) {
    // Shared between mediaCardPhysics and clickable so the card's own presses drive the physics;
    // indication = null removes the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .mediaCardPhysics(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // The 142:205 ratio matches the default 142 dp width, so the default poster is 205 dp
        // tall. Other widths keep the same proportion.
        AsyncImage(
            model = anime.cover,
            contentDescription = anime.displayTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(142f / 205f).clip(ottCardShape).background(Color(0x12FFFFFF))
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            anime.displayTitle,
            color = ottTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Blank year or format is filtered out before joining, so "2019" and "" gives just "2019".
        // If both are blank, the line is empty.
        Text(
            listOf(anime.displayYear, anime.displayFormat).filter { it.isNotBlank() }.joinToString(" • "),
            color = ottTextSecondary,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}

/** The first ten titles with their rank beside each poster. */
@Composable
fun OttTop10Row(list: List<Anime>, onAnimeClick: (Int) -> Unit) {
    // take(10) shows fewer items when the list is shorter and nothing when it is empty.
    val top = list.take(10)
    // The content object is remembered with top and onAnimeClick as keys, so it is rebuilt only
    // when the list or the callback changes.
    val content = remember(top, onAnimeClick) { OttTop10ItemContent(top, onAnimeClick) }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by anime id, so ids in the first ten must be unique; LazyRow rejects
        // duplicate keys.
        items(count = top.size, key = { index -> top[index].id }) { index ->
            with(content) { invoke(index) }
        }
    }
}

/** Anime, manga and novel history in one row, most recent first. */
@Composable
fun OttUnifiedContinueWatchingRow(
    history: List<WatchHistoryItem>,
    mangaHistory: List<MangaHistoryItem>,
    novelHistoryList: List<NovelHistoryItem>,
    onClickAnime: (Int, Int) -> Unit,
    onClickManga: (String, String) -> Unit,
    onClickNovel: (String, String) -> Unit,
    onRemoveAnime: (Int) -> Unit,
    onRemoveManga: (String) -> Unit,
    onRemoveNovel: (String) -> Unit
) {
    // The three lists are merged and sorted newest first by timestamp. sortedByDescending is
    // stable, so on equal timestamps anime comes before manga and manga before novel. The result
    // is recomputed only when one of the three lists changes.
    val entries = remember(history, mangaHistory, novelHistoryList) {
        (history.map { UnifiedHistoryEntry.Anime(it) } +
            mangaHistory.map { UnifiedHistoryEntry.Manga(it) } +
            novelHistoryList.map { UnifiedHistoryEntry.Novel(it) }).sortedByDescending { it.timestamp }
    }
    // Receives the merged list and every click and remove callback, then draws the entry at a
    // given index.
    val content = UnifiedContinueWatchingItem(
        entries, onClickAnime, onClickManga, onClickNovel, onRemoveAnime, onRemoveManga, onRemoveNovel
    )
    Column {
        OttSectionHeader("Continue Watching", subtitle = "Pick up where you left off")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keys come from each entry's own key, so they must be unique across all three kinds
            // of history. Otherwise LazyRow throws on duplicate keys.
            items(count = entries.size, key = { index -> entries[index].key }) { index ->
                content(this, index)
            }
        }
    }
}
