/*
 * Builds the two panels the player screen shows below the video: one for quality, audio and theme
 * choices, and one that searches for caption tracks online and, once cues are loaded, lists them
 * as dialogue. Both panels hold no state of their own. Every value comes in as a parameter and
 * every tap goes back out through a callback, so the caller owns the state and decides what a pick
 * does. Sections are built from a shared heading item and a shared check-mark row.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.SubtitleCue
import com.ixnonex.aniverse.data.subtitles.SubtitleTrack
import com.ixnonex.aniverse.player.AudioTrackInfo
import com.ixnonex.aniverse.player.CinePlayerDialogueItem
import com.ixnonex.aniverse.player.PlayerThemePack
import com.ixnonex.aniverse.player.QualityTrackInfo
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/** One heading and its rows in the player's side panels. */
private fun androidx.compose.foundation.lazy.LazyListScope.panelSection(title: String) {
    // Adds exactly one item, the bold heading. The caller adds the rows under it as separate
    // items, so a section with an empty list shows only its heading.
    item { Text(title, color = ottTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
}

@Composable
private fun PanelRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected row is marked twice, with a leading check mark and with the primary colour. The
    // whole full-width row is the tap target.
    Text(
        if (selected) "✓ $label" else label,
        color = if (selected) ottPrimary else ottTextSecondary,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)
    )
}

/** Quality, audio track and theme pack choices of the player. */
@Composable
internal fun PlayerSettingsPanel(
    qualityTracks: List<QualityTrackInfo>,
    audioTracks: List<AudioTrackInfo>,
    themePack: PlayerThemePack,
    onQuality: (QualityTrackInfo) -> Unit,
    onAudio: (AudioTrackInfo) -> Unit,
    onThemePack: (PlayerThemePack) -> Unit,
    onClose: () -> Unit
) {
    // Close comes first, then the three sections in a fixed order. A row only reports the entry
    // that was tapped; nothing here changes which entry is checked.
    LazyColumn(modifier = Modifier.fillMaxWidth().background(ottBg).padding(horizontal = 16.dp)) {
        item { TextButton(onClick = onClose) { Text("Close", color = ottPrimary) } }
        panelSection("Quality")
        // Whether a quality or audio row is checked comes from the isSelected flag on each entry,
        // not from a value held by the panel.
        items(qualityTracks) { PanelRow(it.label, it.isSelected) { onQuality(it) } }
        panelSection("Audio")
        items(audioTracks) { PanelRow(it.label, it.isSelected) { onAudio(it) } }
        panelSection("Theme")
        // Every theme pack is listed, and the one equal to themePack is checked.
        items(PlayerThemePack.entries) { PanelRow(it.displayName, it == themePack) { onThemePack(it) } }
    }
}

/** Online caption search, the loaded captions' switch, translation and their dialogue list. */
@Composable
internal fun PlayerCaptionsPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    isSearching: Boolean,
    message: String?,
    results: List<SubtitleTrack>,
    activeTitle: String?,
    errorText: String?,
    captionsEnabled: Boolean,
    translating: Boolean,
    cues: List<SubtitleCue>,
    activeCueIndex: Int,
    translationLang: String?,
    positionMs: Long,
    onSearch: () -> Unit,
    onPick: (SubtitleTrack) -> Unit,
    onToggleCaptions: (Boolean) -> Unit,
    onToggleTranslate: (Boolean) -> Unit,
    onSeekTo: (Long) -> Unit,
    onSubSyncChange: (Long) -> Unit,
    onClose: () -> Unit
) {
    // Pairs each cue with its position in cues, so the third cue becomes (2, cue). Each dialogue
    // item can then be compared with activeCueIndex.
    val dialogue = cues.withIndex().map { it.index to it.value }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(ottBg).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item { TextButton(onClick = onClose) { Text("Close", color = ottPrimary) } }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, onQueryChange, singleLine = true, modifier = Modifier.weight(1f))
                // Disabled while isSearching is true, so Search can't be pressed again until the
                // caller clears that flag.
                Button(
                    onClick = onSearch, enabled = !isSearching,
                    colors = ButtonDefaults.buttonColors(containerColor = ottPrimary)
                ) { Text("Search") }
            }
        }
        (errorText ?: message)?.let { item { Text(it, color = ottTextSecondary, fontSize = 12.sp) } }
        // A result is checked when its label equals activeTitle, so any results that share that
        // label are all checked.
        items(results) { PanelRow(it.label, it.label == activeTitle) { onPick(it) } }
        // The switches and the dialogue list appear only once cues are loaded. With no cues, the
        // panel ends after the search results.
        if (cues.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Captions", color = ottTextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(captionsEnabled, onToggleCaptions)
                    Text("Translate", color = ottTextPrimary, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
                    Switch(translating, onToggleTranslate)
                }
            }
            // Each item gets the whole dialogue list with its own index, the active cue index, the
            // position and the translation language. Taps come back through onSeekTo and
            // onSubSyncChange.
            items(dialogue.size) { index ->
                CinePlayerDialogueItem(dialogue, index, activeCueIndex, onSeekTo, onSubSyncChange, translationLang, positionMs)
            }
        }
    }
}
