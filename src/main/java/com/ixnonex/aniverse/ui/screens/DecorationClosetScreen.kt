package com.ixnonex.aniverse.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.decorations.DecorationItem
import com.ixnonex.aniverse.data.decorations.DecorationRarity
import com.ixnonex.aniverse.data.decorations.DecorationType
import com.ixnonex.aniverse.data.decorations.ZenkaiDecorationCatalog
import com.ixnonex.aniverse.ui.components.decorations.AvatarDecorationRenderer
import com.ixnonex.aniverse.ui.components.decorations.RarityBadge
import com.ixnonex.aniverse.ui.components.decorations.TextEffectRenderer
import com.ixnonex.aniverse.ui.theme.ottAccent
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlin.math.sin

/**
 * Decoration closet: filter the catalogue by category and rarity, try items on in the preview,
 * equip or unequip them, reset the preview or save both previewed slots at once.
 */
@Composable
fun DecorationClosetScreen(model: MainViewModel, onBack: () -> Unit) {
    val profile = model.userProfile
    val previewOverlayId = remember { mutableStateOf(profile.avatarDecorationId) }
    val previewTextEffectId = remember { mutableStateOf(profile.textEffectId) }
    val selectedCategory = remember { mutableStateOf("All") }
    val selectedRarity = remember { mutableStateOf<DecorationRarity?>(null) }

    val catalog = ZenkaiDecorationCatalog.ALL_ITEMS
    val categories = remember { listOf("All") + catalog.map { it.category }.distinct() }
    val rarities = remember { listOf<DecorationRarity?>(null) + DecorationRarity.entries }
    val filtered = catalog.filter {
        (selectedCategory.value == "All" || it.category == selectedCategory.value) &&
            (selectedRarity.value == null || it.rarity == selectedRarity.value)
    }
    val categoryChip = CategoryChipItem(categories, selectedCategory)
    val rarityChip = RarityChipItem(rarities, selectedRarity)
    val decorationItem = DecorationItemContent(filtered, profile, previewOverlayId, previewTextEffectId, model)

    Box(modifier = Modifier.fillMaxSize().background(ottBg)) {
        PetalBackground()
        LazyColumn(modifier = Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { BackIcon() }
                    Text("Decoration Closet", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = {
                        previewOverlayId.value = profile.avatarDecorationId
                        previewTextEffectId.value = profile.textEffectId
                    }) { ResetPreviewIcon() }
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    AvatarDecorationRenderer(decorationId = previewOverlayId.value, frameId = profile.avatarFrameId, size = 110.dp) {
                        AsyncImage(
                            model = profile.avatarUrl.ifEmpty { null },
                            contentDescription = "Avatar Preview",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().clip(CircleShape).background(Color(0xFF2E3440))
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    TextEffectRenderer(effectId = previewTextEffectId.value, text = profile.displayName.ifBlank { "Otaku" }, fontSize = 22.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 10.dp)) {
                        OutlinedButton(onClick = {
                            previewOverlayId.value = profile.avatarDecorationId
                            previewTextEffectId.value = profile.textEffectId
                        }) { ResetButtonLabel() }
                        Button(
                            onClick = {
                                model.equipAvatarDecoration(previewOverlayId.value)
                                model.equipTextEffect(previewTextEffectId.value)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = ottPrimary)
                        ) { SaveAllButtonLabel() }
                    }
                }
            }
            item {
                LazyRow(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(categories.size) { index -> with(categoryChip) { ItemContent(index) } }
                }
            }
            item {
                LazyRow(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(rarities.size) { index -> rarityChip(this, index) }
                }
            }
            if (filtered.isEmpty()) {
                item {
                    Text("No decorations match these filters", color = ottTextMuted, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
                }
            }
            items(filtered.size, key = { filtered[it].id }) { index -> decorationItem(this, index) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** One catalogue entry: its look, name, rarity, and try-on / equip / unequip buttons. */
@Composable
internal fun DecorationCatalogCard(
    item: DecorationItem,
    username: String,
    isEquipped: Boolean,
    isPreviewing: Boolean,
    onTryOn: () -> Unit,
    onEquip: () -> Unit,
    onUnequip: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp)).background(Color(0x12FFFFFF))
            .border(1.dp, if (isPreviewing) item.rarity.color else Color(0x1EFFFFFF), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            if (item.type == DecorationType.TEXT_EFFECT) {
                TextEffectRenderer(effectId = item.id, text = username, fontSize = 12.sp)
            } else {
                AvatarDecorationRenderer(decorationId = item.id, size = 56.dp) { CircleSwatch() }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(item.description, color = ottTextMuted, fontSize = 11.sp, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            RarityBadge(item.rarity)
        }
        Column(horizontalAlignment = Alignment.End) {
            TextButton(onClick = onTryOn) { Text("Try On", color = Color.White, fontSize = 12.sp) }
            if (isEquipped) {
                TextButton(onClick = onUnequip) { Text("Unequip", color = Color(0xFFFF6B6B), fontSize = 12.sp) }
            } else {
                Button(onClick = onEquip, colors = ButtonDefaults.buttonColors(containerColor = ottAccent)) { EquipButtonLabel() }
            }
        }
    }
}

/** Sakura petals drifting down behind the closet. */
@Composable
private fun PetalBackground() {
    val petals = remember {
        val colors = listOf(Color(0xFFFFB7C5), Color(0xFFFF8FAB), Color(0xFFFFD6E0))
        List(18) { i ->
            PetalParticle(
                relX = (i * 37 % 100) / 100f, relY = (i * 53 % 100) / 100f, size = 6f + i % 5 * 2f,
                speed = 0.6f + i % 3 * 0.25f, swayAmp = 12f + i % 4 * 6f, swayFreq = 1f + i % 3,
                rotationStart = i * 40f, rotSpeed = 90f + i % 5 * 30f, alpha = 0.25f + i % 4 * 0.1f, color = colors[i % 3]
            )
        }
    }
    val progress by rememberInfiniteTransition(label = "Petals").animateFloat(
        // 60 cycles of 12 s, so every petal's fall and spin complete whole turns before the restart.
        initialValue = 0f, targetValue = 60f,
        animationSpec = infiniteRepeatable(tween(12000 * 60, easing = LinearEasing), RepeatMode.Restart), label = "PetalFall"
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        petals.forEach { p ->
            val y = ((p.relY + progress * p.speed) % 1f) * size.height
            val x = p.relX * size.width + sin((progress * p.swayFreq + p.relY) * 2f * Math.PI.toFloat()) * p.swayAmp
            rotate(p.rotationStart + progress * p.rotSpeed, pivot = Offset(x, y)) {
                drawOval(p.color.copy(alpha = p.alpha), topLeft = Offset(x, y), size = Size(p.size * 1.6f, p.size))
            }
        }
    }
}

internal fun setPreviewOverlayId(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setPreviewTextEffectId(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun selectedRarityOf(state: MutableState<DecorationRarity?>): DecorationRarity? = state.value

internal fun setSelectedRarity(state: MutableState<DecorationRarity?>, rarity: DecorationRarity?) {
    state.value = rarity
}
