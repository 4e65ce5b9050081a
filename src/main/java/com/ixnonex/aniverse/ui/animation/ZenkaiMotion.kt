package com.ixnonex.aniverse.ui.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Staggered entrance motion for grid/list items.
 *
 * Each item flies in with spring physics, scale from [initialScale], and slight Y.
 * Uses an index-based delay inside a LaunchedEffect — never blocks the main thread.
 * Combine with [mediaCardPhysics] for full interaction loop.
 *
 * @param index     Position in the grid (0-based). Controls stagger delay.
 * @param baseDelayMs Per-index stagger delay; the total delay is capped at 500ms.
 * @param initialOffsetY  Starting Y offset (24dp default — subtle depth cue).
 * @param animate   Toggle (e.g. from expressive settings). false = instant.
 */
fun Modifier.staggeredEntrance(
    index: Int,
    baseDelayMs: Long = 45L,
    initialOffsetY: Dp = 24.dp,
    initialScale: Float = 0.95f,
    durationMs: Int = 340,
    animate: Boolean = true
): Modifier = composed {
    val density = LocalDensity.current
    val offsetPx = remember(initialOffsetY, density) { with(density) { initialOffsetY.toPx() } }
    
    // Keyed on animate so toggling it creates a fresh Animatable; with animate false progress
    // starts at 1 and no effect runs, so the item shows at once.
    val animProgress = remember(animate) { 
        Animatable(if (animate) 0f else 1f) 
    }
    
    if (animate) {
        // Keyed on Unit, so the entrance runs once per composition of this modifier; a changed
        // index or delay does not replay it.
        LaunchedEffect(Unit) {
            // Stagger compute: index * delay, capped at 500ms
            val delayMs = (index.coerceAtLeast(0) * baseDelayMs).coerceAtMost(500L)
            // Index 0 skips the delay. With the 45ms default the 500ms cap is reached at index 12
            // (540ms), so later items all wait 500ms.
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
            
            // Spring-based fill-in with a slight overshoot.
            animProgress.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.82f,                          // subtle overshoot
                    stiffness = Spring.StiffnessMediumLow          // smooth but responsive to scroll
                )
            )
        }
    }
    
    // Reading value here recomposes every animation frame, which rebuilds the layer block.
    val progress = animProgress.value
    graphicsLayer {
        alpha = progress
        // Linear from initialScale at progress 0 to 1 at progress 1. With 0.95 at progress 0.5
        // this gives 0.975; the spring overshoot can push it slightly past 1.
        val s = initialScale + ((1f - initialScale) * progress)
        scaleX = s
        scaleY = s
        // Fly-in from below (Y decreases to 0)
        translationY = offsetPx * (1f - progress)
    }
}

/**
 * Press and drag effects for media cards.
 *
 * - Press: scale 0.95 + spring (dampingRatio 0.5, stiffness 400) — snappy tactile feel.
 * - Drag: lighter scale plus a subtle tilt.
 *
 * Apply staggeredEntrance(index) then mediaCardPhysics().
 *
 * @param interactionSource Hoisted MutableInteractionSource for clickable/drag.
 * @param enableTilt       Whether to apply bounded rotation (drag streak).
 */
fun Modifier.mediaCardPhysics(
    interactionSource: MutableInteractionSource? = null,
    pressScale: Float = 0.95f,
    enableTilt: Boolean = true
): Modifier = composed {
    // Without a hoisted source, the local one is never passed to clickable or drag, so press and
    // drag states stay false.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    val isDragged by source.collectIsDraggedAsState()

    // Scale dips on press or drag and springs back with a slight overshoot.
    val scale by animateFloatAsState(
        targetValue = when {
            // Press is checked first, so it wins when both press and drag are reported.
            isPressed -> pressScale          // 0.95 default for a tactile press
            isDragged -> 0.97f                // lighter press while dragging
            else -> 1f
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,   // slight overshoot on release
            stiffness = Spring.StiffnessMediumLow
        ),
        label = "card_scale_physics"
    )

    // Bounded tilt during press and drag — "organic" secondary rotation
    val tilt by animateFloatAsState(
        targetValue = when {
            // Drag wins over press here, the reverse of the scale order above.
            isDragged && enableTilt -> -1.8f   // negative = subtle left tilt
            isPressed && enableTilt -> -0.8f
            else -> 0f
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioLowBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "card_tilt_physics"
    )

    graphicsLayer {
        scaleX = scale
        scaleY = scale
        // rotationZ is in degrees, turning about the layer center.
        rotationZ = tilt
        // Perf: camera + cameraDistance for 3D-like press without layout cost
        cameraDistance = 12f * density
    }
}

/**
 * Hero scroll-aware parallax / fade / scale for MediaHero during LazyColumn scroll.
 *
 * While the first item is visible, applies parallax that follows the scroll offset
 * (0.42x translation capped at [maxParallaxDp], up to 0.45 alpha drop, down to 0.95 scale).
 * Once the first item has scrolled away, holds the fully scrolled values.
 *
 * Reads the scroll position through [derivedStateOf].
 */
fun Modifier.heroScrollParallax(
    lazyListState: LazyListState,
    maxParallaxDp: Dp = 120.dp
): Modifier = composed {
    val density = LocalDensity.current
    val maxParallaxPx = remember(maxParallaxDp, density) { with(density) { maxParallaxDp.toPx() } }

    // Each derivedStateOf is remembered once and reads lazyListState, so a new state object passed
    // later is not picked up.
    val scrollIndex = remember { derivedStateOf { lazyListState.firstVisibleItemIndex } }
    val scrollOffset = remember { derivedStateOf { lazyListState.firstVisibleItemScrollOffset } }

    // Read state outside remember so derivedStateOf participates in snapshot observation.
    // remember(index, offset) recomputes the layer values only when scroll index/offset changes.
    val (index, offset) = scrollIndex.value to scrollOffset.value

    // Off the first item the values hold at the full-scroll end. Example with maxParallaxPx 300
    // and offset 200: norm 0.667, translation 84, alpha 0.70, scale 0.967.
    val (curTY, curAlpha, curScale) = remember(index, offset) {
        if (index == 0) {
            // norm reaches 1 once offset equals maxParallaxPx, while translation reaches that cap
            // only at offset / 0.42, so fade and scale finish first.
            val norm = (offset.toFloat() / maxParallaxPx).coerceIn(0f, 1f)
            Triple(
                (offset.toFloat() * 0.42f).coerceAtMost(maxParallaxPx),
                (1f - norm * 0.45f).coerceIn(0.55f, 1f),
                (1f - norm * 0.05f).coerceIn(0.95f, 1f)
            )
        } else {
            // These match the index-0 values at full scroll, so moving past the first item causes
            // no jump.
            Triple(maxParallaxPx, 0.55f, 0.95f)
        }
    }

    graphicsLayer {
        translationY = curTY
        alpha = curAlpha
        scaleX = curScale
        scaleY = curScale
    }
}
