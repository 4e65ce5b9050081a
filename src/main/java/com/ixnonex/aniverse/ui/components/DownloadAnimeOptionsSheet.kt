/*
 * Shows a modal bottom sheet where the user picks an audio track, a video quality and a download
 * server for one episode, then hands those three choices to onStartDownload. The audio choice
 * drives everything else: changing selectedAudio rebuilds the auto entry, refilters ALL_PROVIDERS
 * into the server list and resets the chosen server to that auto entry. Quality is independent and
 * is held as a QualityOption id taken from QUALITY_OPTIONS. All choices live in remembered Compose
 * state inside the sheet and are reported only when the download button is pressed.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.ALL_PROVIDERS
import com.ixnonex.aniverse.data.Anime
import com.ixnonex.aniverse.data.Provider
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurfaceElevated
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * The order of this list is the left-to-right order of the quality chips. id is what gets
 * stored and passed on when a chip is picked.
 */
val QUALITY_OPTIONS = listOf(
    QualityOption("1080p", "1080p", "1920x1080", "~350 MB"),
    QualityOption("720p", "720p", "1280x720", "~200 MB"),
    QualityOption("480p", "480p", "854x480", "~110 MB"),
    QualityOption("360p", "360p", "640x360", "~65 MB"),
    QualityOption("Auto", "Auto", "Best Available", "Optimal")
)

/**
 * Sheet for one episode of anime. initialProvider only seeds the starting audio track; the server
 * list always starts on the auto entry. onStartDownload receives the chosen Provider, the quality
 * id and the audio code ("SUB", "DUB" or "MULTI"), in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadAnimeOptionsSheet(
    anime: Anime,
    episode: Int,
    episodeTitle: String? = null,
    initialProvider: Provider? = null,
    onDismiss: () -> Unit,
    onStartDownload: (Provider, String, String) -> Unit // provider, quality, audio
) {
    // skipPartiallyExpanded makes the sheet open fully expanded with no half-height resting state,
    // so the fixed-height server list is fully on screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // remember has no keys, so this starting value is computed once when the sheet enters
    // composition; a later change to initialProvider does not change the audio track.
    var selectedAudio by remember {
        mutableStateOf(
            if (initialProvider != null) {
                // isDub is tested before isMulti, so a provider flagged as both starts on "DUB"; a
                // provider with neither flag, or no provider at all, starts on "SUB".
                if (initialProvider.isDub) "DUB" else if (initialProvider.isMulti) "MULTI" else "SUB"
            } else "SUB"
        )
    }
    // Must match one of the QualityOption.id strings, or no quality chip shows as selected.
    var selectedQuality by remember { mutableStateOf("720p") }

    // Keyed on selectedAudio, so a new auto entry is built per track, with an id such as
    // "auto-all-dub" for "DUB". The "auto-all" prefix is what the server list checks to give this
    // entry its badge.
    val autoTryAll = remember(selectedAudio) {
        Provider(
            id = "auto-all-${selectedAudio.lowercase()}",
            name = "Auto (Try All Servers: Embeds → Direct HD)",
            pattern = ""
        )
    }

    // Filter providers based on selected audio
    val providers = remember(selectedAudio) {
        // SUB keeps only providers that are neither dub nor multi, so the three tracks never share
        // a provider unless one has both isDub and isMulti set, in which case it appears under
        // both DUB and MULTI.
        val filtered = ALL_PROVIDERS.filter {
            when (selectedAudio) {
                "DUB" -> it.isDub
                "MULTI" -> it.isMulti
                else -> !it.isDub && !it.isMulti // SUB represents non-dub, non-multi
            }
        }
        // Splitting into embed-only and the rest keeps each group in ALL_PROVIDERS order, since
        // filter preserves order.
        val embedOnly = filtered.filter { it.isEmbedOnly }
        val directOnly = filtered.filter { !it.isEmbedOnly }

        // The auto entry is always first, then embed-only servers, then direct ones. For example,
        // filtered [A direct, B embed, C direct] becomes [auto, B, A, C].
        listOf(autoTryAll) + embedOnly + directOnly
    }

    // Keys make the selection reset to the current auto entry whenever the audio track or
    // initialProvider changes, so a server chosen under one track never carries over to another
    // track's list.
    var selectedProvider by remember(selectedAudio, initialProvider) {
        mutableStateOf(autoTryAll)
    }

    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback the close
    // button and the download button use.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ottBg
    ) {
        // The whole sheet content scrolls vertically, which is why the server list below needs a
        // fixed height of its own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Row
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side of the header: the icon tile and the title column sit together, pushed
                // apart from the close button by SpaceBetween.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Icon tile with a translucent fill and a stronger translucent border in the
                    // primary color.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(ottPrimary.copy(alpha = 0.15f))
                            .border(1.dp, ottPrimary.copy(alpha = 0.4f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = null,
                            tint = ottPrimary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Column {
                        // The title shows the episode number exactly as passed in; no range check
                        // is made on it.
                        Text(
                            text = "Download Episode $episode",
                            color = ottTextPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // A null, empty or whitespace-only title hides this line; the check also
                        // smart-casts episodeTitle to non-null for the Text below.
                        if (!episodeTitle.isNullOrBlank()) {
                            Text(
                                text = episodeTitle,
                                color = ottTextSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // Closes the sheet without starting a download.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(0x18FFFFFF)),
                    content = `ComposableSingletons$DownloadAnimeOptionsSheetKt`.closeIcon
                )
            }

            // The 18.dp spacers separate the sections; the 8.dp spacers sit between each section
            // header and its controls.
            Spacer(modifier = Modifier.height(18.dp))

            // Audio choice
            SectionHeader("Audio Track", Icons.Default.Audiotrack)
            Spacer(modifier = Modifier.height(8.dp))
            // The three audio chips share the row width equally through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The first element of each triple is the code stored in selectedAudio and matched
                // by the provider filter above.
                val audioOptions = listOf(
                    Triple("SUB", "Japanese / Sub", "Original Japanese with subtitles"),
                    Triple("DUB", "English / Dub", "English voice audio"),
                    Triple("MULTI", "Multi-Audio", "Multiple language tracks")
                )
                // Tapping a chip sets selectedAudio, which recomposes with a new auto entry, a
                // refiltered provider list and a reset server choice.
                for ((audioVal, audioTitle, _) in audioOptions) {
                    // Comparison is by code string, so exactly one chip is highlighted as long as
                    // selectedAudio is one of the three codes.
                    val selected = selectedAudio == audioVal
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) ottPrimary.copy(alpha = 0.2f) else ottSurfaceElevated)
                            .border(
                                width = if (selected) 1.5.dp else 1.dp,
                                color = if (selected) ottPrimary else Color(0x22FFFFFF),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable { selectedAudio = audioVal }
                            .padding(horizontal = 6.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The top line shows the raw code, such as "DUB".
                            Text(
                                text = audioVal,
                                color = if (selected) Color.White else ottTextSecondary,
                                fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                            // Any code other than "SUB" or "DUB" falls to "Multi", which covers
                            // "MULTI".
                            Text(
                                text = when (audioVal) {
                                    "SUB" -> "Subbed"
                                    "DUB" -> "Dubbed"
                                    else -> "Multi"
                                },
                                color = if (selected) ottPrimary else Color(0x66FFFFFF),
                                fontSize = 10.5.sp
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Quality choice
            SectionHeader("Video Quality", Icons.Default.HighQuality)
            Spacer(modifier = Modifier.height(8.dp))

            // A horizontal LazyRow can sit inside the vertically scrolling column because it
            // scrolls on the other axis.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip's second line shows the field named resolution, which is the third
                // constructor argument in QUALITY_OPTIONS.
                items(QUALITY_OPTIONS) { q ->
                    val selected = selectedQuality == q.id
                    // A selected chip is filled with the primary color; the others use the
                    // elevated surface with a faint white border.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) ottPrimary else ottSurfaceElevated)
                            .border(
                                width = if (selected) 1.dp else 0.8.dp,
                                color = if (selected) ottPrimary else Color.White.copy(alpha = 0.15f),
                                shape = RoundedCornerShape(10.dp)
                            )
                            .clickable { selectedQuality = q.id }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The chip's top line is the id itself, the same string that is stored
                            // and sent to onStartDownload.
                            Text(
                                text = q.id,
                                color = if (selected) Color.White else ottTextPrimary,
                                fontSize = 12.5.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                            Text(
                                text = q.resolution,
                                color = if (selected) Color.White.copy(alpha = 0.8f) else ottTextSecondary.copy(alpha = 0.6f),
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }

            // The server header count is providers.size, which includes the auto entry, so a
            // filter that matches 4 servers shows "5 available".
            Spacer(modifier = Modifier.height(18.dp))

            // Server choice
            SectionHeader("Download Server (${providers.size} available)", Icons.Default.Dns)
            Spacer(modifier = Modifier.height(8.dp))

            // Fixed 240.dp height with its own scroll state: a vertically scrolling child inside
            // the vertically scrolling sheet must have a bounded height, or Compose throws when
            // measuring it with an infinite maximum height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Rows are drawn in list order, so the auto entry is always on top.
                for (p in providers) {
                    // Selection is matched by id, not by object identity, so only the row whose id
                    // equals the chosen provider's id shows as selected.
                    val selected = selectedProvider.id == p.id
                    // Relies on the "auto-all-" id built for the auto entry above.
                    val isAuto = p.id.startsWith("auto-all")
                    val isEmbed = p.isEmbedOnly
                    // Tapping a row stores that exact Provider object, which is what the download
                    // button passes on.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) ottPrimary.copy(alpha = 0.15f) else ottSurfaceElevated)
                            .border(
                                width = if (selected) 1.2.dp else 0.8.dp,
                                color = if (selected) ottPrimary else Color(0x18FFFFFF),
                                shape = RoundedCornerShape(10.dp)
                            )
                            .clickable { selectedProvider = p }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) lets the name and badge take the space left after the check
                        // icon, and the name ellipsizes to one line when it is long.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                text = p.name,
                                color = if (selected) Color.White else ottTextPrimary,
                                fontSize = 13.5.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )

                            // The auto test comes first, so the auto entry always gets RECOMMENDED
                            // whatever its isEmbedOnly flag is; other rows get EMBED SNIFFER or
                            // DIRECT HD by isEmbedOnly.
                            if (isAuto) {
                                // The three badges share one layout and differ only in their color
                                // and text.
                                Box(
                                    modifier = Modifier
                                        .clip(ottPillShape)
                                        .background(Color(0x22F59E0B))
                                        .border(0.8.dp, Color(0xFFF59E0B), ottPillShape)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "RECOMMENDED",
                                        color = Color(0xFFF59E0B),
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            } else if (isEmbed) {
                                Box(
                                    modifier = Modifier
                                        .clip(ottPillShape)
                                        .background(Color(0x22A855F7))
                                        .border(0.8.dp, Color(0xFFA855F7), ottPillShape)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "EMBED SNIFFER",
                                        color = Color(0xFFA855F7),
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            } else {
                                Box(
                                    modifier = Modifier
                                        .clip(ottPillShape)
                                        .background(Color(0x2210B981))
                                        .border(0.8.dp, Color(0xFF10B981), ottPillShape)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "DIRECT HD",
                                        color = Color(0xFF10B981),
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        // The check mark appears only on the selected row, and SpaceBetween keeps
                        // it at the right edge.
                        if (selected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                tint = ottPrimary,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }

            // The larger 22.dp gap sets the action button apart from the server list.
            Spacer(modifier = Modifier.height(22.dp))

            // Start download Button
            Button(
                onClick = {
                    onStartDownload(selectedProvider, selectedQuality, selectedAudio)
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ottPrimary
                )
            ) {
                // The button repeats the download icon from the header tile.
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label shows the current picks, for example "Download (720p • SUB)" with the
                // defaults, and updates on each tap.
                Text(
                    text = "Download ($selectedQuality • $selectedAudio)",
                    color = Color.White,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Small section title: a 14.dp primary-tinted icon followed by semibold text, used above the
 * audio, quality and server sections.
 */
@Composable
private fun SectionHeader(title: String, icon: ImageVector) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = ottPrimary,
            modifier = Modifier.size(14.dp)
        )
        Text(
            text = title,
            color = ottTextPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
