/*
 * Shows a full-screen picker for the user's banner, with a large preview, category pills and a
 * two-column grid of banners. Banners come from the repository's flow, or from a one-time
 * synchronous load when the flow is still empty. Tapping a card only changes the local preview
 * state, while the card's Apply pill goes through the grid item content together with the view
 * model. The Confirm button passes the previewed URL to onPick, or the URL the screen opened with
 * if no preview is set.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.AvatarBannerRepository
import com.ixnonex.aniverse.data.BannerItem
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSecondary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Full-screen banner chooser. Tapping a banner previews it, Apply on a card equips it at once, and
 * Confirm reports the previewed banner to the caller.
 */
@Composable
fun BannerPickerScreen(
    currentUrl: String,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    model: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    // The preview starts at the banner the caller passed in, so the large image and Confirm both
    // match the current banner until a card is tapped.
    val previewBannerUrl = remember { mutableStateOf<String?>(currentUrl) }
    val selectedBannerCategory = remember { mutableStateOf("All") }

    val banners by AvatarBannerRepository.bannersFlow.collectAsState()
    // While the flow has emitted nothing, the list is read once from the repository and cached per
    // context; as soon as the flow holds banners, its list wins.
    val currentBanners = if (banners.isNotEmpty()) banners else remember(context) { AvatarBannerRepository.getBanners(context) }
    val categories = remember(currentBanners) {
        // "All" always comes first, followed by each non-blank category once, in sorted order; for
        // instance categories Mecha, blank, Action, Mecha give All, Action, Mecha.
        listOf("All") + currentBanners.map { it.category }.filter { it.isNotBlank() }.distinct().sorted()
    }
    // Recomputed only when the chosen category or the banner list changes. "All" returns the whole
    // list, including banners with a blank category, which no other pill can select.
    val filtered = remember(selectedBannerCategory.value, currentBanners) {
        if (selectedBannerCategory.value == "All") currentBanners
        else currentBanners.filter { it.category == selectedBannerCategory.value }
    }
    val categoryItem = BannerCategoryItemContent(categories, selectedBannerCategory)
    // Grid cells get the filtered list, the user's profile, the preview state, the view model and
    // the context, so Apply can equip a banner without going through onPick.
    val gridItem = BannerGridItemContent(filtered, model.userProfile, previewBannerUrl, model, context)

    Column(
        modifier = modifier.fillMaxSize().background(ottBg).statusBarsPadding().navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.background(ottSurface, CircleShape).border(1.dp, ottSurfaceBorder, CircleShape)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ottTextPrimary)
            }
            Spacer(Modifier.width(16.dp))
            Text("Choose Banner", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The count follows the filter, so it shows how many banners the selected category
            // holds, not the full total.
            Text("${filtered.size} banners", color = ottTextMuted, fontSize = 13.sp)
        }

        AsyncImage(
            model = previewBannerUrl.value?.ifEmpty { null },
            contentDescription = "Current Banner",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(120.dp)
                .clip(ottCardShape).background(ottSurface).border(2.dp, ottPrimary, ottCardShape)
        )

        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(categories.size) { index -> categoryItem(this, index) }
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each cell's key is the banner id, so ids must be unique within the filtered list,
            // because a lazy grid rejects a key it has already used.
            items(filtered.size, key = { filtered[it].id }, contentType = BannerGridContentType(filtered)) { index ->
                gridItem(this, index)
            }
        }

        Button(
            onClick = { onPick(previewBannerUrl.value ?: currentUrl) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(48.dp)
                .background(Brush.horizontalGradient(listOf(ottPrimary, ottSecondary)), ottPillShape),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues()
        ) {
            Text("Confirm Selection", fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}

/** A banner cell: tap previews, the Apply pill equips; the current banner is marked. */
@Composable
internal fun BannerGridCard(
    item: BannerItem,
    isCurrent: Boolean,
    isPreviewing: Boolean,
    onPreview: () -> Unit,
    onApply: () -> Unit
) {
    // Tapping anywhere on the card previews it; a previewing card gets a thicker border in the
    // primary color.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(ottCardShape).background(ottSurface)
            .border(if (isPreviewing) 2.5.dp else 1.dp, if (isPreviewing) ottPrimary else ottSurfaceBorder, ottCardShape)
            .clickable(onClick = onPreview)
    ) {
        AsyncImage(model = item.url, contentDescription = "Banner Option", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The pill has its own clickable inside the card, so a tap on it goes to onApply and not
        // to onPreview. For the equipped banner, the pill turns green and its click is disabled.
        Text(
            text = if (isCurrent) "Equipped" else "Apply",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(ottPillShape)
                .background(if (isCurrent) Color(0xFF22C55E) else ottPrimary)
                .clickable(enabled = !isCurrent, onClick = onApply)
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/**
 * Builds a SelectBannerCategoryAction for the category and state, and invokes it at once.
 */
internal fun onBannerCategorySelected(category: String, state: MutableState<String>) =
    SelectBannerCategoryAction(category, state)()

internal fun setSelectedBannerCategory(state: MutableState<String>, category: String) {
    state.value = category
}

/**
 * Passing null clears the preview, which blanks the large image and makes Confirm fall back to the
 * opening URL.
 */
internal fun setPreviewBannerUrl(state: MutableState<String?>, url: String?) {
    state.value = url
}
