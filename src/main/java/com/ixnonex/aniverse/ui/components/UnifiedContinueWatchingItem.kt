/*
 * Draws one card in a continue-watching row that mixes anime, manga and novel history, taking the
 * entry at a given index from the list held by the class. Each call casts that entry and turns it
 * into a HistoryDisplayMeta with its own rules per kind for subtitle, cover, badge and progress
 * fraction. The card is then laid out from that meta alone, except for the centre icon, which
 * depends on the entry's kind. Tapping the card runs the open callback that fits the entry's kind,
 * and the small close button runs the matching remove callback. One remembered interaction source
 * feeds both the card's press animation and its click handling.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import com.ixnonex.aniverse.ui.animation.mediaCardPhysics
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Holds the history list and six callbacks, two per media kind. Anime callbacks take Int arguments
 * and manga and novel callbacks take Strings, and the Ott action helpers choose among them by the
 * entry's kind.
 */
class UnifiedContinueWatchingItem(
    private val items: List<*>,
    private val onPlayAnime: (Int, Int) -> Unit,
    private val onReadManga: (String, String) -> Unit,
    private val onReadNovel: (String, String) -> Unit,
    private val onRemoveAnime: (Int) -> Unit,
    private val onRemoveManga: (String) -> Unit,
    private val onRemoveNovel: (String) -> Unit
) {
    /**
     * Called once for each lazy-list slot. index must be in bounds for items, and the element
     * there must be a UnifiedHistoryEntry, or the cast below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is typed List<*>, so the element is cast here. A ClassCastException is raised for
        // any other element type.
        val item = items[index] as UnifiedHistoryEntry
            // The source is remembered so the same instance survives recomposition. Both
            // mediaCardPhysics and clickable get it, so one press drives the card animation and
            // the click.
            val interactionSource = remember { MutableInteractionSource() }
            interactionSource.collectIsPressedAsState()

            // This when returns a value with no else branch, so Anime, Manga and Novel cover every
            // entry it accepts.
            val meta: HistoryDisplayMeta = when (item) {
                is UnifiedHistoryEntry.Anime -> {
                    val d = item.data
                    // Real-time progress is used only when both duration and position are
                    // positive. A saved duration with position 0 falls back to the episode count.
                    val hasRealDuration = d.durationMs > 0L && d.positionMs > 0L
                    // Example: a 1,440,000 ms episode at position 360,000 ms gives 0.25. Small
                    // ratios are raised to 0.04 so a sliver of bar always shows.
                    val fraction = when {
                        hasRealDuration -> {
                            (d.positionMs.toFloat() / d.durationMs).coerceIn(0.04f, 1f)
                        }
                        else -> {
                            // With no known episode total, five extra episodes are assumed.
                            // Example: lastEpisode 3 gives 3/8 = 0.375, and lastEpisode 0 gives 0,
                            // which is raised to the 0.1 floor.
                            val total = d.totalEpisodes ?: (d.lastEpisode + 5)
                            (d.lastEpisode.toFloat() / total).coerceIn(0.1f, 1f)
                        }
                    }
                    // The subtitle follows the same choice as the fraction: minutes left when real
                    // timing exists, otherwise the episode number and the total if one is known.
                    val subtitle = if (hasRealDuration) {
                        // Integer division drops partial minutes. Example: 1,080,000 ms left gives
                        // "18m left", and 59,000 ms left gives "0m left". coerceAtLeast keeps a
                        // position past the duration from showing a negative count.
                        val remainingMin = ((d.durationMs - d.positionMs).coerceAtLeast(0) / 60000).toInt()
                        "Ep ${d.lastEpisode} • ${remainingMin}m left"
                    } else {
                        "Episode ${d.lastEpisode}${if (d.totalEpisodes != null) " of ${d.totalEpisodes}" else ""}"
                    }
                    // The banner is preferred over the cover for the wide card. If both are null,
                    // coverUrl is null and the placeholder icon is drawn.
                    HistoryDisplayMeta(
                        title = d.title,
                        subtitle = subtitle,
                        coverUrl = d.banner ?: d.cover,
                        typeBadge = "ANIME",
                        badgeColor = Color(0xCCE50914),
                        progressFloat = fraction
                    )
                }
                is UnifiedHistoryEntry.Manga -> {
                    val d = item.data
                    // pageIndex is zero-based, hence the +1. Example: index 9 of 20 pages gives
                    // 10/20 = 0.5. A value below 0.05 is raised, and an unknown page count (0 or
                    // less) shows a fixed half bar.
                    val fraction = when {
                        d.pageCount > 0 -> {
                            ((d.pageIndex + 1).toFloat() / d.pageCount).coerceIn(0.05f, 1f)
                        }
                        else -> 0.5f
                    }
                    // A chapter number wins over a chapter title. If both are blank, a fixed label
                    // is used instead.
                    val chapterLabel = when {
                        d.chapterNumber.isNotBlank() -> "Ch. ${d.chapterNumber}"
                        // chapterTitle is nullable, so the elvis keeps the String type even though
                        // the branch already ruled out null.
                        !d.chapterTitle.isNullOrBlank() -> d.chapterTitle ?: ""
                        else -> "Continue Reading"
                    }
                    // The page part is added only when the page count is known. Example: chapter
                    // "12", index 9 of 20 gives "Ch. 12 • Pg 10/20".
                    val subtitle = chapterLabel + (if (d.pageCount > 0) " • Pg ${d.pageIndex + 1}/${d.pageCount}" else "")
                    HistoryDisplayMeta(
                        title = d.title,
                        subtitle = subtitle,
                        coverUrl = d.poster,
                        typeBadge = "MANGA",
                        badgeColor = Color(0xCC7C3AED),
                        progressFloat = fraction
                    )
                }
                is UnifiedHistoryEntry.Novel -> {
                    val d = item.data
                    // A blank last chapter title is replaced in the subtitle only.
                    val subtitle = d.lastChapterTitle.takeIf { it.isNotBlank() } ?: "Continue Reading"
                    // Novels carry no position here, so progress is a fixed 0.75. A blank cover
                    // string becomes null so the placeholder is drawn.
                    HistoryDisplayMeta(
                        title = d.title,
                        subtitle = subtitle,
                        coverUrl = d.cover.takeIf { it.isNotBlank() },
                        typeBadge = "NOVEL",
                        badgeColor = Color(0xCC0284C7),
                        progressFloat = 0.75f
                    )
                }
            }

            // mediaCardPhysics comes before clip and background, so its effect covers the whole
            // card. indication is null, so the only press feedback comes from the shared
            // interaction source. The click action is built from the entry and the three open
            // callbacks.
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .mediaCardPhysics(interactionSource, 0.95f, true)
                    .clip(ottCardShape)
                    .background(Color(0x12FFFFFF))
                    .border(1.dp, Color(0x22FFFFFF), ottCardShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = OttUnifiedPlayAction(item, onPlayAnime, onReadManga, onReadNovel)
                    )
            ) {
                // Cover image section
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(115.dp)
                ) {
                    // isNullOrBlank covers both a null URL and a blank one, such as a manga poster
                    // that was saved empty.
                    if (!meta.coverUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = meta.coverUrl,
                            contentDescription = meta.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        // Placeholder of the same size as the image, so the overlays below keep
                        // their positions.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFF161822)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.AutoStories,
                                contentDescription = null,
                                tint = Color(0x55FFFFFF),
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }

                    // Dimming scrim
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0x55000000))
                    )

                    // Badge (top-left)
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(meta.badgeColor)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The badge text and colour come from the meta, so the badge needs no
                        // per-kind branch here.
                        Text(
                            text = meta.typeBadge,
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            fontSize = 9.sp,
                            letterSpacing = 0.5.sp
                        )
                    }

                    // Remove button (top-right)
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(0x88000000))
                            .clickable(onClick = OttUnifiedRemoveAction(item, onRemoveAnime, onRemoveManga, onRemoveNovel)),
                        contentAlignment = Alignment.Center
                    ) {
                        // This nested clickable runs OttUnifiedRemoveAction, built from the entry
                        // and the three remove callbacks. It handles the tap inside its own 24dp
                        // circle.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Remove",
                            tint = Color(0xCCFFFFFF),
                            modifier = Modifier.size(14.dp)
                        )
                    }

                    // Type-specific action icon (center)
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(0xCC000000))
                            .border(1.dp, Color(0x40FFFFFF), CircleShape)
                            .align(Alignment.Center),
                        contentAlignment = Alignment.Center
                    ) {
                        // The centre icon is chosen from the entry itself rather than from the
                        // meta: a play icon for anime and book icons for manga and novels.
                        when (item) {
                            is UnifiedHistoryEntry.Anime -> Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play",
                                tint = Color.White,
                                modifier = Modifier.size(20.dp)
                            )
                            is UnifiedHistoryEntry.Manga -> Icon(
                                imageVector = Icons.AutoMirrored.Filled.MenuBook,
                                contentDescription = "Read",
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                            is UnifiedHistoryEntry.Novel -> Icon(
                                imageVector = Icons.Default.AutoStories,
                                contentDescription = "Read",
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }

                    // Progress bar at very bottom
                    LinearProgressIndicator(
                        progress = OttUnifiedProgressValue(meta),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .align(Alignment.BottomCenter),
                        color = ottPrimary,
                        trackColor = Color(0x33FFFFFF)
                    )
                }

                // Text section
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp)
                ) {
                    // The weight lets the text column take the row's remaining width, so long
                    // titles are cut with an ellipsis instead of widening the 220dp card.
                    Column(
                        modifier = Modifier.weight(1f, fill = true),
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Title and subtitle are each held to one line, so every card keeps the
                        // same height whatever the text length.
                        Text(
                            text = meta.title,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The subtitle comes from the per-kind rules above, for example "Ep 3 •
                        // 18m left" or "Continue Reading".
                        Text(
                            text = meta.subtitle,
                            color = ottTextSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
    }

}
