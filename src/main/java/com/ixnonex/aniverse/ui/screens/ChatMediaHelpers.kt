/*
 * Turns chat message text into structured media data and draws chat UI pieces: a date pill, a GIF
 * picker sheet and a cropped remote image. The recommendation parser accepts only a leading tag.
 * The image and GIF parsers try a bracketed tag first and, failing that, scan whitespace-separated
 * words for a URL; every parser returns null when nothing matches. The picker keeps its query,
 * category, results and loading flag in remembered state, and a change to the query or category
 * restarts one LaunchedEffect that fetches from GiphyRepository. Tapping a grid cell hands that
 * GifItem to onSelectGif.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.giphy.GifItem
import com.ixnonex.aniverse.data.giphy.GiphyRepository
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import kotlinx.coroutines.delay

/**
 * Missing fields fall back to defaults: id 0, title "Anime", empty cover and score, and format
 * "TV". A text with the tag but no "]" returns null.
 */
fun parseAnimeRecommendation(text: String): AnimeRecommendationData? {
    // Only a message that begins with the tag counts. The first "]" ends the payload, so a title
    // holding "]" or "|" cuts or shifts the fields. For example,
    // "[ANIME_REC|21|Naruto|https://img/n.jpg|8|TV] watch it" gives id 21, format "TV" and comment
    // "watch it".
    if (!text.startsWith("[ANIME_REC|")) return null
    val endIndex = text.indexOf("]")
    if (endIndex == -1) return null
    val content = text.substring("[ANIME_REC|".length, endIndex)
    val trailingComment = text.substring(endIndex + 1).trim()
    val parts = content.split("|")
    // A non-numeric id such as "abc" also becomes 0, because toIntOrNull yields null.
    val animeId = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val title = parts.getOrNull(1) ?: "Anime"
    val cover = parts.getOrNull(2) ?: ""
    val score = parts.getOrNull(3) ?: ""
    val format = parts.getOrNull(4) ?: "TV"
    return AnimeRecommendationData(animeId, title, cover, score, format, trailingComment)
}

fun parseImageComment(text: String): ImageCommentData? {
    // Every "[SPOILER]" marker is removed before parsing, so it never appears in the url or the
    // comment.
    val cleanText = text.replace("[SPOILER]", "").trim()
    // When both tags occur, "[IMG|" is used and "[IMAGE|" is ignored.
    val tag = if (cleanText.contains("[IMG|")) "[IMG|" else if (cleanText.contains("[IMAGE|")) "[IMAGE|" else null
    if (tag != null) {
        val startIndex = cleanText.indexOf(tag)
        // The search for "]" starts at the tag, so a "]" in the text before the tag cannot end the
        // payload.
        val endIndex = cleanText.indexOf("]", startIndex)
        if (endIndex != -1) {
            val content = cleanText.substring(startIndex + tag.length, endIndex)
            val leading = cleanText.substring(0, startIndex).trim()
            val trailing = cleanText.substring(endIndex + 1).trim()
            val comment = listOf(leading, trailing).filter { it.isNotBlank() }.joinToString(" ")
            // Only the first "|"-separated field is used; any later fields are dropped.
            val parts = content.split("|")
            val url = parts.getOrNull(0)?.trim()
            // A tag with a blank url or no closing "]" does not return null here; control falls
            // through to the URL scan below.
            if (!url.isNullOrBlank()) {
                return ImageCommentData(url, comment)
            }
        }
    }

    // Heuristic matching of a standalone pure image URL (must NOT be a pure GIF link, allows webp thumbnails)
    val words = cleanText.split("\\s+".toRegex())
    val imgUrl = words.find { word ->
        (word.startsWith("http://") || word.startsWith("https://")) &&
        (word.endsWith(".png", ignoreCase = true) || word.endsWith(".jpg", ignoreCase = true) || word.endsWith(".jpeg", ignoreCase = true) || word.endsWith(".webp", ignoreCase = true)) &&
        !word.contains(".gif", ignoreCase = true)
    }
    if (imgUrl != null) {
        // This removes every word equal to the URL and rejoins the rest with single spaces, so
        // runs of spaces or newlines in the original collapse to one space.
        val comment = words.filter { it != imgUrl }.joinToString(" ").trim()
        return ImageCommentData(imgUrl, comment)
    }

    // Blank input splits into one empty word, which matches nothing, so it ends here.
    return null
}

/**
 * This follows the same tag-then-URL flow as parseImageComment, but with the single "[GIF|" tag
 * and a second field read as the title.
 */
fun parseGifComment(text: String): GifCommentData? {
    val cleanText = text.replace("[SPOILER]", "").trim()
    if (cleanText.contains("[GIF|")) {
        val startIndex = cleanText.indexOf("[GIF|")
        val endIndex = cleanText.indexOf("]", startIndex)
        if (endIndex != -1) {
            val content = cleanText.substring(startIndex + "[GIF|".length, endIndex)
            val leading = cleanText.substring(0, startIndex).trim()
            val trailing = cleanText.substring(endIndex + 1).trim()
            val comment = listOf(leading, trailing).filter { it.isNotBlank() }.joinToString(" ")
            val parts = content.split("|")
            val url = parts.getOrNull(0)?.trim()
            // A missing or blank second field gives the title "GIF".
            val title = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: "GIF"
            if (!url.isNullOrBlank()) {
                return GifCommentData(url, title, comment)
            }
        }
    }

    val words = cleanText.split("\\s+".toRegex())
    // The scan uses contains rather than endsWith, so ".gif" anywhere in the word matches. Links
    // with "tenor.com" or "giphy.com" also match even without that extension.
    val gifUrl = words.find { word ->
        (word.startsWith("http://") || word.startsWith("https://")) &&
        (word.contains(".gif", ignoreCase = true) || word.contains("tenor.com", ignoreCase = true) || word.contains("giphy.com", ignoreCase = true))
    }
    if (gifUrl != null) {
        val comment = words.filter { it != gifUrl }.joinToString(" ").trim()
        val resolvedTitle = if (comment.isNotBlank()) comment else "GIF"
        return GifCommentData(gifUrl, resolvedTitle, comment)
    }
    return null
}

/**
 * Centres a rounded pill across the full width, drawn with a mostly opaque dark fill and a faint
 * white border.
 */
@Composable
fun ChatDateHeader(dateText: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .clip(ottPillShape)
                .background(Color(0xFF131722).copy(alpha = 0.92f))
                .border(1.dp, Color(0x30FFFFFF), ottPillShape)
                .padding(horizontal = 14.dp, vertical = 4.5.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = dateText,
                color = Color(0xFFCBD5E1),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.2.sp
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GifPickerModal(
    onDismiss: () -> Unit,
    onSelectGif: (GifItem) -> Unit
) {
    // All four states live only while the sheet is in composition; reopening it starts again from
    // "Trending" and an empty query.
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf("Trending") }
    val gifs = remember { mutableStateOf<List<GifItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }

    // Keying on both values means any keystroke or chip tap cancels the running block, even during
    // the delay. So a search is sent only once the query stays unchanged for 400 ms. Category
    // fetches have no delay.
    LaunchedEffect(searchQuery.value, selectedCategory.value) {
        // If the block is cancelled mid-fetch, the flag is not reset here; the restarted block
        // sets it again and clears it when its own fetch finishes.
        isLoading.value = true
        // A query of only spaces counts as blank and loads the category. Clearing the search
        // returns to the last chosen category, because selectedCategory is kept.
        if (searchQuery.value.isBlank()) {
            gifs.value = GiphyRepository.getCategoryGifs(selectedCategory.value)
        } else {
            delay(400) // debounce query
            gifs.value = GiphyRepository.searchGifs(searchQuery.value)
        }
        isLoading.value = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0F121B),
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(horizontal = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Anime GIFs",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search GIFs", color = ottTextMuted) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = ottTextMuted) },
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        // Setting the query to "" changes the effect's key, which reloads the
                        // selected category.
                        IconButton(onClick = { searchQuery.value = "" }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear", tint = ottTextMuted)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF161B26),
                    unfocusedContainerColor = Color(0xFF121520),
                    focusedBorderColor = Color(0xFFE11D48),
                    unfocusedBorderColor = Color(0x28FFFFFF)
                )
            )
            Spacer(Modifier.height(12.dp))

            // The category chips show only while the query is blank, which matches the effect's
            // use of the category.
            if (searchQuery.value.isBlank()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(GiphyRepository.TOP_ANIME_CATEGORIES.size) { idx ->
                        val category = GiphyRepository.TOP_ANIME_CATEGORIES[idx]
                        // Selection is by string equality, so "Trending" is highlighted at first
                        // only if that exact string is in TOP_ANIME_CATEGORIES.
                        val isSelected = selectedCategory.value == category
                        Box(
                            modifier = Modifier
                                .clip(ottPillShape)
                                .background(if (isSelected) Color(0xFFE11D48) else Color(0xFF161B26))
                                .clickable { selectedCategory.value = category }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                category,
                                color = if (isSelected) Color.White else ottTextMuted,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Each of the three branches uses weight(1f) to fill the height left in the column. On
            // the first frame, before the effect has set isLoading, the empty-list branch is what
            // shows.
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFFE11D48))
                }
            } else if (gifs.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("No GIFs found", color = ottTextMuted, fontSize = 14.sp)
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Ids must be unique within the list, because lazy layouts reject duplicate
                    // keys.
                    items(gifs.value, key = { it.id }) { gif ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(gif.ratio)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFF121520))
                                .clickable { onSelectGif(gif) }
                        ) {
                            // The grid shows previewUrl, while the whole GifItem is passed to
                            // onSelectGif.
                            GlideAnimeImage(
                                url = gif.previewUrl,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads url with Coil's AsyncImage and crops it to fill the bounds given by modifier. With no
 * content description, screen readers skip the image.
 */
@Composable
fun GlideAnimeImage(url: String, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}
