/*
 * Draws one chapter row of a lazy list. It takes the chapter at the given index and works out
 * read, bookmark and download state from the history item, the view model and the observed list of
 * download tasks. It then draws a clickable rounded card holding the chapter title, page progress,
 * volume tag, a download control and status pills. The constructor captures the data and state
 * holders once, and invoke runs for each item. Because invoke reads the values of
 * currentMangaIdState and downloadTasksState during composition, a change to either recomposes the
 * row. A tap on the card reports the current manga id and the chapter through onReadChapter, and
 * the download button hands off to OnChapterDownloadClick along with infoState.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.ixnonex.aniverse.data.manga.MangaChapter
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.data.manga.MangaInfo
import com.ixnonex.aniverse.data.manga.MangaRepository
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSecondary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/** Row content for one chapter in the manga detail chapter list. */
class MangaChapterItemContent(
    private val items: List<MangaChapter>,
    private val historyItem: MangaHistoryItem?,
    private val vm: MainViewModel,
    private val mangaId: String,
    private val onReadChapter: (String, MangaChapter) -> Unit,
    private val currentMangaIdState: MutableState<String>,
    private val downloadTasksState: State<List<DownloadTaskInfo>>,
    private val infoState: MutableState<MangaInfo?>,
) {
    /**
     * Renders the row for position index, which must lie within items or items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chapter = items[index]
        // A chapter counts as read when the history entry matches it by chapterId or by chapter
        // number. A chapter stored under a different id form still matches on its number. With no
        // history item, the left side of each comparison is null, which is false unless the
        // chapter's own field is null.
        val isReadChapter = historyItem?.chapterId == chapter.chapterId || historyItem?.chapterNumber == chapter.number
        // The bookmark lookup runs under both the current manga id and the constructor mangaId,
        // and a match under either marks the row, so a row stays bookmarked when the two ids
        // differ.
        val isBookmarked = vm.isChapterBookmarked(currentMangaIdState.value, chapter.chapterId) || vm.isChapterBookmarked(mangaId, chapter.chapterId)

        // The task list is read here so the row subscribes to it, and the list is also used as a
        // remember key. Whenever the list changes, both cached lookups below are computed again.
        val downloadTasks = downloadTasksState.value
        // Only the current manga id is queried here. Because the keys are just the task list and
        // chapter id, a change to the current id alone does not recompute this value.
        val isDownloaded = remember(downloadTasks, chapter.chapterId) {
            vm.downloadManager.isMangaChapterDownloaded(currentMangaIdState.value, chapter.chapterId)
        }
        // Takes the first task whose item id equals either manga id and whose chapterId matches
        // this chapter, or null if no task matches.
        val info = remember(downloadTasks, chapter.chapterId) {
            downloadTasks.find { (it.itemId == currentMangaIdState.value || it.itemId == mangaId) && it.chapterId == chapter.chapterId }
        }
        // Only DOWNLOADING and QUEUED count as active. Any other status, or no task at all, shows
        // the download button instead of progress.
        val isActive = info != null && (info.status == DownloadStatus.DOWNLOADING || info.status == DownloadStatus.QUEUED)

        // The order of modifiers matters. The first padding makes the outer gap, then the clip,
        // background and border share one 10dp rounded shape, clickable sits inside the clip, and
        // the last padding spaces the content from the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(when {
                    // Bookmark is checked before read here and in the border colour, so a chapter
                    // that is both bookmarked and being read shows the bookmark colours.
                    isBookmarked -> Color(0x280284C7) // Blue tint for bookmarks
                    isReadChapter -> Color(0x18FFFFFF) // Elegant white for normal reading
                    else -> Color(0x0EFFFFFF)
                })
                .border(
                    width = 1.dp,
                    color = when {
                        isBookmarked -> Color(0xFF38BDF8) // Bright blue for bookmarks
                        isReadChapter -> Color(0x80E50914)
                        else -> Color(0x16FFFFFF)
                    },
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable {
                    // Passes the current manga id as it is at click time, not the constructor
                    // mangaId.
                    onReadChapter(currentMangaIdState.value, chapter)
                }
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // SpaceBetween pushes the pills to the right edge. The left column is weighted with
            // fill = false, so it takes only the width it needs and shrinks before the right side
            // does.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // LEFT: Chapter Title and Info
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon appears only for bookmarked chapters, and the spacedBy gap
                        // keeps it 6dp from the title.
                        if (isBookmarked) {
                            Icon(
                                imageVector = Icons.Default.Bookmark,
                                contentDescription = "Bookmarked",
                                tint = Color(0xFF38BDF8),
                                modifier = Modifier.size(15.dp)
                            )
                        }
                        // The chapter number is shown exactly as stored, in bookmark blue when
                        // bookmarked and white otherwise.
                        Text(
                            text = "Chapter ${chapter.number}",
                            color = if (isBookmarked) Color(0xFF38BDF8) else Color.White,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Check reading progress to display inline page numbers
                        val cid = MangaRepository.cleanChapterId(chapter.chapterId)
                        // Saved page progress is looked up by the cleaned chapter id under the
                        // current manga id.
                        val chapterProgressPage = vm.getMangaChapterPageProgress(currentMangaIdState.value, cid)
                        // For the read chapter, history with pageCount > 0 takes priority. Its
                        // pageIndex counts from zero, so index 4 of 20 shows " • Pg 5/20".
                        // Otherwise saved progress above zero shows one-based, so 3 becomes " • Pg
                        // 4". Progress 0 shows nothing, so a chapter left on its first page has no
                        // label.
                        val displayPageInfo = if (isReadChapter && historyItem != null && historyItem.pageCount > 0) {
                            " • Pg ${historyItem.pageIndex + 1}/${historyItem.pageCount}"
                        } else if (chapterProgressPage > 0) {
                            " • Pg ${chapterProgressPage + 1}"
                        } else null

                        // Read chapters tint the label in the primary colour and other chapters in
                        // the secondary colour.
                        if (displayPageInfo != null) {
                            Text(
                                text = displayPageInfo,
                                color = if (isReadChapter) ottPrimary else ottSecondary,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // Elegant Volume Tag inline
                        val safeVolume = chapter.volume?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        // Blank volume strings and the literal text "null" in any case, such as
                        // "NULL", are dropped, so the tag only shows a real volume value.
                        if (safeVolume != null) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0x18FFFFFF))
                                    .border(
                                        width = 0.5.dp,
                                        color = Color(0x30FFFFFF),
                                        shape = RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 5.dp, vertical = 2.dp)
                            ) {
                                // The volume text is shown as stored, with no prefix added.
                                Text(
                                    text = safeVolume,
                                    color = Color(0xFFE2E8F0),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    // The title uses the same blank and "null" filter as the volume. A title that
                    // survives is kept to one line and cut with an ellipsis so the row height
                    // stays the same.
                    val safeTitle = chapter.title?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                    if (safeTitle != null) {
                        Text(
                            text = safeTitle,
                            color = ottTextSecondary,
                            fontSize = 11.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // RIGHT: Pill tags and download action
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Active Download Percentage / Progress Indicator
                    if (isActive && info != null) {
                        // The raw percentage from the task is shown with a % sign, for example 42
                        // becomes "42%".
                        Text(
                            text = "${info.percentage}%",
                            color = ottAccentGold,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // No progress value is passed, so this spinner is indeterminate and only
                        // shows that work is under way beside the number.
                        CircularProgressIndicator(
                            color = ottAccentGold,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        // Download Button
                        IconButton(
                            onClick = {
                                OnChapterDownloadClick(isDownloaded, vm, chapter, currentMangaIdState, infoState)()
                            },
                            modifier = Modifier.size(28.dp)
                        ) {
                            // The icon content is built from isDownloaded and invoked at once
                            // inside the 28dp button.
                            DownloadIcon(isDownloaded)()
                        }
                    }

                    // Bookmarked Chapter Sticker
                    if (isBookmarked && !isReadChapter) {
                        // The bookmark pill shows only when the chapter is not the read one, and
                        // the READING pill shows only when it is. The two conditions exclude each
                        // other, so at most one pill is drawn.
                        Box(
                            modifier = Modifier
                                .clip(ottPillShape)
                                .background(Color(0x300284C7))
                                .border(
                                    width = 1.dp,
                                    color = Color(0xFF38BDF8),
                                    shape = ottPillShape
                                )
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "BOOKMARKED",
                                color = Color(0xFF38BDF8),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    // Reading / Read Chapter Sticker
                    if (isReadChapter) {
                        // The READING pill depends only on isReadChapter, so it also appears for
                        // bookmarked chapters, replacing the bookmark pill.
                        Box(
                            modifier = Modifier
                                .clip(ottPillShape)
                                .background(Color(0x30E50914))
                                .border(
                                    width = 1.dp,
                                    color = Color(0x70E50914),
                                    shape = ottPillShape
                                )
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "READING",
                                color = Color(0xFFFF8A8A),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
        }
    }
}
