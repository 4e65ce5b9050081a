/*
 * Shows a full-screen avatar chooser and reports the chosen image URL only when the user confirms.
 * The avatar list comes from the repository's flow, or from a list loaded through the context
 * while the flow is still empty. Distinct tags from that list become filter categories that narrow
 * a three-column grid. Tapping a grid tile or typing in the custom URL field updates one local
 * selection, which drives the preview and the tile highlight. The confirm button passes that
 * selection to onPick, while the back button calls onBack and passes nothing, so the choice is
 * lost.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.AvatarBannerRepository
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSecondary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Holds all picker state locally. currentUrl only seeds the selection, and callers learn the
 * result only through onPick.
 */
@Composable
fun AvatarPickerScreen(
    currentUrl: String,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context serves only as the remember key for the fallback load below, so the fallback
    // list is loaded again only if the context changes.
    val context = LocalContext.current
    // The initial value is taken once. A later change to currentUrl does not reset the
    // selection while this screen stays composed.
    var selectedUrl by remember { mutableStateOf(currentUrl) }
    // "All" is the no-filter value. The filter checks for it by exact equality, and the categories
    // list always puts it first.
    var selectedCategory by remember { mutableStateOf("All") }
    // This holds just the text shown in the custom field. selectedUrl remains the single value
    // that is previewed and confirmed.
    var customUrl by remember { mutableStateOf("") }

    // Collecting the flow as state recomposes the screen each time the repository emits a new
    // avatar list.
    val avatars by AvatarBannerRepository.avatarsFlow.collectAsState()
    // While the flow holds an empty list, the code loads the list through the context once and
    // remembers it. Once the flow emits a non-empty list, that list replaces the fallback.
    val currentAvatars = if (avatars.isNotEmpty()) avatars else remember(context) { AvatarBannerRepository.getAvatars(context) }

    // Tags are merged into a set, so exact duplicates collapse, though different casings stay
    // separate. Blank tags are dropped, and the rest are sorted case-sensitively. For example,
    // tags [cat, Dog] and [cat, ""] give [All, Dog, cat], because uppercase letters sort before
    // lowercase ones.
    val categories = remember(currentAvatars) {
        val tags = mutableSetOf<String>()
        currentAvatars.forEach { tags.addAll(it.tags) }
        listOf("All") + tags.filter { it.isNotBlank() }.sorted()
    }

    // Matching ignores case, so selecting "cat" also keeps avatars tagged "Cat". If a new avatar
    // list no longer has the selected tag, the result is empty and the header shows 0.
    val filteredAvatars = remember(selectedCategory, currentAvatars) {
        if (selectedCategory == "All") {
            currentAvatars
        } else {
            currentAvatars.filter { it.tags.any { tag -> tag.equals(selectedCategory, ignoreCase = true) } }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ottBg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // ── Header ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Going back does not call onPick, so any selection made here is dropped.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .background(ottSurface, CircleShape)
                    .border(1.dp, ottSurfaceBorder, CircleShape)
            ) {
                Icon(Icons.Default.ArrowBack, "Back", tint = ottTextPrimary)
            }
            Spacer(Modifier.width(16.dp))
            Text(
                text = "Choose Avatar",
                color = ottTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // This weighted spacer takes up the leftover width and pushes the count to the right
            // edge. The count reflects the filtered list, not every avatar.
            Spacer(Modifier.weight(1f))
            Text(
                text = "${filteredAvatars.size} avatars",
                color = ottTextMuted,
                fontSize = 13.sp
            )
        }

        // ── Current Selection Preview ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The fixed fallback URL is used only for this preview. If nothing is selected,
            // confirming still passes an empty string to onPick.
            AsyncImage(
                model = selectedUrl.ifEmpty { "https://api.dicebear.com/9.x/adventurer-neutral/svg?seed=Fallback" },
                contentDescription = "Current Avatar",
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .border(2.5.dp, ottPrimary, CircleShape),
                contentScale = ContentScale.Crop
            )
        }

        // ── Category Filter ──
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // These items have no key, so Compose tracks the pills by position.
            items(categories) { category ->
                val isSelected = selectedCategory == category
                // Changing the category does not touch selectedUrl. The selected avatar can
                // therefore be hidden by the filter and still be the value that gets confirmed.
                Box(
                    modifier = Modifier
                        .background(
                            if (isSelected) ottPrimary.copy(alpha = 0.2f) else ottSurface,
                            ottPillShape
                        )
                        .border(
                            1.dp,
                            if (isSelected) ottPrimary else ottSurfaceBorder,
                            ottPillShape
                        )
                        .clickable { selectedCategory = category }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = category,
                        color = if (isSelected) ottPrimary else ottTextSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        // ── Avatar Grid ──
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each avatar id must be unique within the filtered list, because lazy grids reject
            // duplicate keys. A tile is highlighted by URL, not by id, so every tile that shares
            // the selected URL is highlighted.
            items(filteredAvatars, key = { it.id }) { avatar ->
                val isSelected = selectedUrl == avatar.url
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .background(ottSurface, ottCardShape)
                        .border(
                            if (isSelected) 2.5.dp else 1.dp,
                            if (isSelected) ottPrimary else ottSurfaceBorder,
                            ottCardShape
                        )
                        .clickable {
                            // Choosing a tile replaces any typed URL as the selection.
                            selectedUrl = avatar.url
                            // Clearing the field keeps it from showing text that no longer matches
                            // the selection.
                            customUrl = ""
                        }
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    AsyncImage(
                        model = avatar.url,
                        contentDescription = "Avatar Option",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        // ── Custom URL Input ──
        OutlinedTextField(
            value = customUrl,
            onValueChange = {
                customUrl = it
                if (it.isNotEmpty()) {
                    // Only non-empty text becomes the selection, and it is used exactly as typed.
                    // If the user types "ab" and then deletes it character by character, the
                    // selection goes from "a" to "ab" and back to "a". Deleting the last character
                    // leaves "a" in place, because an empty field never overrides the selection.
                    selectedUrl = it
                }
            },
            placeholder = { Text("Or enter custom image URL...", fontSize = 12.sp) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = ottCardShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ottTextPrimary,
                unfocusedTextColor = ottTextPrimary,
                focusedContainerColor = ottSurface,
                unfocusedContainerColor = ottSurface,
                focusedBorderColor = ottPrimary,
                unfocusedBorderColor = ottSurfaceBorder
            )
        )

        // ── Confirm Button ──
        Button(
            onClick = { onPick(selectedUrl) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .height(48.dp)
                .background(
                    Brush.horizontalGradient(listOf(ottPrimary, ottSecondary)),
                    ottPillShape
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues()
        ) {
            // The button's container is transparent and its content padding is zero, so the
            // gradient drawn by the background modifier is what shows. Pressing it sends whatever
            // selectedUrl holds to onPick: a tile URL, typed text, or the initial value.
            Text("Confirm Selection", fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}
