/*
 * Holds the profile customization UI: a catalogue of bio font styles, a pill selector for them, a
 * card that shows a favourite anime, and a bottom sheet that searches for an anime to pick as the
 * favourite. BIO_FONT_OPTIONS feeds the pill row, and each key the row reports maps back to a
 * TextStyle through getBioTextStyle. The favourite is carried as one pipe-delimited string, which
 * parseFavoriteAnimeString splits before FavoriteAnimeShowcaseCard renders it. The picker sheet
 * owns its own query, results and loading state, and hands the chosen Anime back through
 * onAnimeSelected.
 */
package com.ixnonex.aniverse.ui.components

import com.ixnonex.aniverse.ui.screens.AnimePickerItemContent
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.ui.theme.bangersFontFamily
import com.ixnonex.aniverse.ui.theme.cinzelFontFamily
import com.ixnonex.aniverse.ui.theme.caveatFontFamily
import com.ixnonex.aniverse.ui.theme.kaushanFontFamily
import com.ixnonex.aniverse.ui.theme.orbitronFontFamily
import com.ixnonex.aniverse.ui.theme.outfitFontFamily
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.playfairFontFamily
import com.ixnonex.aniverse.ui.theme.pressStartFontFamily
import com.ixnonex.aniverse.ui.theme.righteousFontFamily
import com.ixnonex.aniverse.ui.theme.russoOneFontFamily
import kotlinx.coroutines.delay

/**
 * Each pair is (stored key, label shown on the pill), and the order here is the order of the
 * pills. Every key except "default" has its own branch in getBioTextStyle, so "default" gets the
 * fallback style; a new key needs a matching branch there or it will look like "default".
 */
val BIO_FONT_OPTIONS = listOf(
    "default" to "Modern",
    "cyber" to "Cyberpunk",
    "gothic" to "Dark Gothic",
    "manga" to "Manga Action",
    "brush" to "Samurai Brush",
    "neon" to "Synth Neon",
    "aesthetic" to "Aesthetic",
    "retro" to "80s Retro",
    "monospace" to "Cyber Mono",
    "serif" to "Elegance Serif",
    "cursive" to "Script",
    "shonen" to "Shonen Bold"
)

/**
 * The key is lowercased before matching, so "Cyber" and "cyber" give the same style. A null key,
 * "default" or any key not listed falls to the else branch, which uses the outfit family at 13sp.
 */
fun getBioTextStyle(fontKey: String?): TextStyle {
    // The "cyber" and "monospace" branches share the orbitron family and differ only in colour,
    // weight and letter spacing. "retro" is set much smaller at 9.5sp, and "cursive" larger at
    // 16sp, so those families come out at a similar visual size.
    return when (fontKey?.lowercase()) {
        "cyber" -> TextStyle(
            color = Color(0xFF38BDF8),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = orbitronFontFamily,
            letterSpacing = 1.2.sp,
            lineHeight = 17.sp
        )
        "gothic" -> TextStyle(
            color = Color(0xFFF1F5F9),
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = cinzelFontFamily,
            letterSpacing = 0.8.sp,
            lineHeight = 20.sp
        )
        "manga" -> TextStyle(
            color = Color(0xFFFFF1F2),
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = bangersFontFamily,
            letterSpacing = 1.0.sp,
            lineHeight = 20.sp
        )
        "brush" -> TextStyle(
            color = Color(0xFFFEF3C7),
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = kaushanFontFamily,
            letterSpacing = 0.4.sp,
            lineHeight = 21.sp
        )
        "neon" -> TextStyle(
            color = Color(0xFFE0E7FF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = righteousFontFamily,
            letterSpacing = 1.1.sp,
            lineHeight = 18.sp
        )
        "aesthetic" -> TextStyle(
            color = Color(0xFFF8FAFC),
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = playfairFontFamily,
            fontStyle = FontStyle.Italic,
            letterSpacing = 0.6.sp,
            lineHeight = 19.sp
        )
        "retro" -> TextStyle(
            color = Color(0xFFBBF7D0),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pressStartFontFamily,
            letterSpacing = 0.8.sp,
            lineHeight = 16.sp
        )
        "monospace" -> TextStyle(
            color = Color(0xFFE2E8F0),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = orbitronFontFamily,
            letterSpacing = 0.8.sp,
            lineHeight = 17.sp
        )
        "serif" -> TextStyle(
            color = Color(0xFFCBD5E1),
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = playfairFontFamily,
            lineHeight = 18.sp
        )
        "cursive" -> TextStyle(
            color = Color(0xFFF1F5F9),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = caveatFontFamily,
            letterSpacing = 0.3.sp,
            lineHeight = 21.sp
        )
        "shonen" -> TextStyle(
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = russoOneFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 18.sp
        )
        else -> TextStyle(
            color = Color(0xFFCBD5E1),
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = outfitFontFamily,
            lineHeight = 18.sp
        )
    }
}

/**
 * The row is stateless: it highlights whichever key equals selectedFont and reports taps through
 * onFontSelected. The caller must store the key and pass it back in, or the highlight will not
 * move. If selectedFont matches none of the keys, no pill is highlighted.
 */
@Composable
fun BioFontSelectorPills(
    selectedFont: String,
    onFontSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "BIO TYPOGRAPHY STYLE",
            color = ottTextMuted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The pair is destructured into the key, which is sent on tap, and the label, which is
            // only displayed. The comparison ignores case on both sides, so a stored "Neon" still
            // highlights the "neon" pill.
            items(BIO_FONT_OPTIONS) { (key, label) ->
                val isSelected = selectedFont.lowercase() == key.lowercase()
                // The clip and the border share the same 20dp shape so the fill and the outline
                // line up. The clickable sits before the padding, so the whole padded pill reacts
                // to taps.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (isSelected) ottPrimary else Color.White.copy(alpha = 0.08f))
                        .border(
                            width = 1.dp,
                            color = if (isSelected) ottPrimary else Color.White.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(20.dp)
                        )
                        .clickable { onFontSelected(key) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) Color.Black else Color.White,
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

// Accepts "id|title|coverImage|format|score"; a string without '|' is taken as the title alone.
fun parseFavoriteAnimeString(raw: String): ParsedFavoriteAnime {
    // A blank input gives an empty title, which makes FavoriteAnimeShowcaseCard draw nothing.
    if (raw.isBlank()) return ParsedFavoriteAnime(0, "", "", "", "")
    if (raw.contains("|")) {
        // The split is positional: "12|Some Title|img.jpg|TV|86" gives id 12, title "Some Title",
        // cover "img.jpg", format "TV" and score "86". Missing trailing fields become "" and any
        // fields past the fifth are ignored. A title that itself contains '|' would shift every
        // later field.
        val parts = raw.split("|")
        // An id that is not an integer becomes 0, which turns off clicks on the card. A blank
        // title falls back to the whole raw string, so "abc|" gives id 0 and title "abc|" instead
        // of an empty card.
        return ParsedFavoriteAnime(
            id = parts.getOrNull(0)?.toIntOrNull() ?: 0,
            title = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: raw,
            coverImage = parts.getOrNull(2) ?: "",
            format = parts.getOrNull(3) ?: "",
            score = parts.getOrNull(4) ?: ""
        )
    }
    // Plain text with no '|' is treated as a title only, with id 0, so the card shows it but
    // cannot be clicked.
    return ParsedFavoriteAnime(0, raw, "", "", "")
}

/**
 * The card shows the badge and title every time it draws. The cover, the score and the format each
 * appear only when their parsed field is present.
 */
@Composable
fun FavoriteAnimeShowcaseCard(
    favoriteAnime: String,
    onAnimeClick: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The string is parsed again only when favoriteAnime changes, not on every recomposition.
    val parsed = remember(favoriteAnime) { parseFavoriteAnimeString(favoriteAnime) }
    
    // Nothing is drawn for a blank title, so callers can place the card without checking first
    // whether a favourite is set.
    if (parsed.title.isBlank()) return

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF141824),
                        Color(0xFF0D1017)
                    )
                )
            )
            .border(1.dp, Color(0x28FFFFFF), RoundedCornerShape(16.dp))
            .clickable(enabled = parsed.id > 0 && onAnimeClick != null) {
                // Clicking is enabled only when there is a positive id and a callback, so a card
                // with id 0 shows no ripple and calls nothing.
                if (parsed.id > 0 && onAnimeClick != null) {
                    onAnimeClick(parsed.id)
                }
            }
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer is inside this branch, so a card without a cover has its text flush with
            // the left padding.
            if (parsed.coverImage.isNotBlank()) {
                AsyncImage(
                    model = parsed.coverImage,
                    contentDescription = parsed.title,
                    modifier = Modifier
                        .size(width = 54.dp, height = 76.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
            
            // The weight makes the text column take all the width left after the cover, which lets
            // the title ellipsize at two lines instead of pushing past the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFFF59E0B).copy(alpha = 0.2f))
                            .border(0.5.dp, Color(0xFFF59E0B), RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "\u2b50 ALL-TIME FAVORITE",
                            color = Color(0xFFFBBF24),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    
                    // The score is dropped both when it is missing and when it is exactly "0". Any
                    // other string, such as "86", is shown with a percent sign added, as "86%".
                    if (parsed.score.isNotBlank() && parsed.score != "0") {
                        Spacer(modifier = Modifier.width(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFF10B981)
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = "${parsed.score}%",
                                color = Color(0xFF10B981),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(6.dp))
                
                Text(
                    text = parsed.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                
                // The format line and its spacer are drawn only when a format was parsed, so a
                // card without one does not keep an empty gap.
                if (parsed.format.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = parsed.format,
                        color = ottTextMuted,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/**
 * The sheet keeps the query, the results and a loading flag in remembered state. It runs onSearch
 * after typing pauses and calls both onAnimeSelected and onDismiss when a row is picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AniListAnimePickerSheet(
    onDismiss: () -> Unit,
    onAnimeSelected: (Anime) -> Unit,
    onSearch: suspend (String) -> List<Anime>
) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Anime>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect restarts on every change to query, cancelling the previous run. A search
    // therefore fires only once the text has been still for 350 ms. It also fires once on opening
    // with the empty query, so onSearch must accept "".
    LaunchedEffect(query) {
        isLoading = true
        delay(350) // Debounce
        // Whatever onSearch returns replaces the previous results wholesale. No results from
        // earlier queries are merged in.
        results = onSearch(query)
        isLoading = false
    }

    // Skipping the partial state makes the sheet open fully expanded, so the list below the field
    // has the full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF0C0E14)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Select Favorite Anime",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                // The close button does the same as dismissing the sheet from outside: it calls
                // onDismiss, and the caller must remove the sheet from composition.
                IconButton(onClick = onDismiss, content = `ComposableSingletons$ProfileCustomizationComponentsKt`.closeIcon)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Each keystroke updates query, which restarts the debounced search effect above.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = `ComposableSingletons$ProfileCustomizationComponentsKt`.searchPlaceholder,
                leadingIcon = `ComposableSingletons$ProfileCustomizationComponentsKt`.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF141824),
                    unfocusedContainerColor = Color(0xFF10131C),
                    focusedBorderColor = ottPrimary,
                    unfocusedBorderColor = Color(0x33FFFFFF)
                )
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The spinner takes priority over everything else, so it also covers the first 350 ms
            // after the sheet opens, before any search has run.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = ottPrimary)
                }
            } else if (results.isEmpty()) {
                // The empty state has two messages: a prompt when the query is blank and a
                // not-found message that echoes the query when a search returned nothing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (query.isBlank()) "Type to search any anime on AniList" else "No anime found for \"$query\"",
                        color = ottTextMuted,
                        fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The row content is built once per list pass from the current results. Its
                    // callback selects the anime and then closes the sheet, in that order, so the
                    // caller gets the choice before the dismissal.
                    val itemContent = AnimePickerItemContent(results) { onAnimeSelected(it); onDismiss() }
                    // Rows are keyed by Anime id, and LazyColumn requires keys to be unique, so
                    // the results passed in must not hold the same id twice.
                    items(results.size, key = { results[it].id }) { index -> itemContent(this, index) }
                }
            }
        }
    }
}
