/*
 * Animates a poster image from its place in a list to its place on a detail screen and back. The
 * coordinator keeps the phase, item key, poster URL and both rectangles in Compose state, and
 * drives one `progress` value from 0 to 1 going forward and from 1 back to 0 on return.
 * `startForwardTransition` records the source and navigates, the detail screen may report its real
 * rectangle through `updateTargetBounds`, and `returnBack` reverses before clearing everything in
 * `reset`. `SharedPosterOverlay` reads this state on each recomposition and draws the poster at
 * the rectangle blended between source and target by `progress`.
 */
package com.ixnonex.aniverse.ui.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs every animation in the given scope, so the animations end if that scope is cancelled.
 */
class SharedPosterCoordinator(
    private val scope: CoroutineScope
) {
    /**
     * Moves from IDLE to FORWARD, then PRESENTED, then BACKWARD, then back to IDLE; only `reset`
     * returns it to IDLE.
     */
    var phase by mutableStateOf(SharedTransitionPhase.IDLE)
        private set

    var activeItemKey by mutableStateOf<String?>(null)
        private set

    var activePosterUrl by mutableStateOf<String?>(null)
        private set

    /**
     * Both rectangles are in the overlay's pixel coordinates, because the overlay uses them
     * directly as offsets and sizes.
     */
    var sourceBounds by mutableStateOf<Rect?>(null)
        private set

    var targetBounds by mutableStateOf<Rect?>(null)
        private set

    /**
     * 0 means the poster sits at `sourceBounds` and 1 means it sits at the target.
     */
    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /**
     * "anime_42" gives 42; a key without that prefix, such as "manga_7", fails `toIntOrNull` and
     * gives null.
     */
    val activeAnimeId: Int?
        get() = activeItemKey?.removePrefix("anime_")?.toIntOrNull()

    /**
     * Returns false in PRESENTED even for the matching key, because only FORWARD and BACKWARD
     * count as transitioning.
     */
    fun isItemActive(itemKey: String): Boolean {
        return activeItemKey == itemKey && isTransitioning
    }

    fun isItemActive(animeId: Int): Boolean {
        return isItemActive("anime_$animeId")
    }

    fun startForwardTransition(
        itemKey: String,
        posterUrl: String?,
        bounds: Rect,
        estimatedTargetBounds: Rect? = null,
        onNavigate: () -> Unit
    ) {
        // An empty rectangle or a missing URL leaves nothing to animate, so this just navigates
        // and leaves the state unchanged.
        if (bounds.width <= 0f || bounds.height <= 0f || posterUrl.isNullOrBlank()) {
            onNavigate()
            return
        }

        // These writes must come before `onNavigate` so the overlay already has a source when the
        // new screen first composes.
        activeItemKey = itemKey
        activePosterUrl = posterUrl
        sourceBounds = bounds
        targetBounds = estimatedTargetBounds

        phase = SharedTransitionPhase.FORWARD

        // Navigate immediately, then animate
        onNavigate()

        // Start the animation to drive the poster to its target position
        scope.launch {
            // Snapping first restarts from the source even if an earlier animation left `progress`
            // elsewhere.
            progress.snapTo(0f)
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing)
            )
            // Not reached if the coroutine is cancelled during `animateTo`, so the phase would
            // stay FORWARD.
            phase = SharedTransitionPhase.PRESENTED
        }
    }

    /**
     * Builds the "anime_" key that `activeAnimeId` and `isItemActive(Int)` parse back.
     */
    fun startForwardTransition(
        animeId: Int,
        posterUrl: String?,
        bounds: Rect,
        estimatedTargetBounds: Rect? = null,
        onNavigate: () -> Unit
    ) {
        startForwardTransition(
            itemKey = "anime_$animeId",
            posterUrl = posterUrl,
            bounds = bounds,
            estimatedTargetBounds = estimatedTargetBounds,
            onNavigate = onNavigate
        )
    }

    /**
     * Rejects zero-size rectangles, such as those from a layout that is not measured yet. Once
     * PRESENTED with a known target, later measurements are ignored so the resting poster does not
     * jump.
     */
    fun updateTargetBounds(bounds: Rect) {
        if (bounds.width > 0f && bounds.height > 0f) {
            // Update target bounds when we get actual measurement
            // Only update if we are still in FORWARD phase or no target is known yet
            if (targetBounds == null || phase == SharedTransitionPhase.FORWARD) {
                targetBounds = bounds
            }
        }
    }

    fun returnBack(onComplete: () -> Unit) {
        // In IDLE or BACKWARD there is nothing to reverse, so this clears the state and calls back
        // at once.
        if (phase != SharedTransitionPhase.PRESENTED && phase != SharedTransitionPhase.FORWARD) {
            reset()
            onComplete.invoke()
            return
        }

        val currentBounds = sourceBounds
        if (currentBounds == null || currentBounds.width <= 0f || currentBounds.height <= 0f) {
            reset()
            onComplete.invoke()
            return
        }

        // Keeps `isTransitioning` true so the overlay stays drawn while it shrinks back.
        phase = SharedTransitionPhase.BACKWARD

        scope.launch {
            // Starts from wherever `progress` currently is, so a return during FORWARD reverses
            // from mid-flight.
            progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing)
            )
            reset()
            onComplete.invoke()
        }
    }

    /**
     * Clears state synchronously, but sets `progress` to zero in a launched coroutine, so for a
     * moment `progress` may still hold its old value.
     */
    fun reset() {
        phase = SharedTransitionPhase.IDLE
        activeItemKey = null
        activePosterUrl = null
        sourceBounds = null
        targetBounds = null
        scope.launch {
            progress.snapTo(0f)
        }
    }

    val isTransitioning: Boolean
        get() = phase == SharedTransitionPhase.FORWARD || phase == SharedTransitionPhase.BACKWARD
}

/**
 * Null by default, so screens without a provider must handle a missing coordinator.
 */
val LocalSharedPosterCoordinator = compositionLocalOf<SharedPosterCoordinator?> { null }

@Composable
fun rememberSharedPosterCoordinator(): SharedPosterCoordinator {
    val scope = rememberCoroutineScope()
    // `remember` keeps one coordinator for the life of this composition, tied to the scope that is
    // remembered beside it.
    return remember { SharedPosterCoordinator(scope) }
}

/**
 * The floating poster overlay that travels from the source cover to the detail page.
 * Only renders while [SharedPosterCoordinator.isTransitioning] is true and both the
 * source bounds and the poster URL are known.
 */
@Composable
fun SharedPosterOverlay(
    coordinator: SharedPosterCoordinator,
    modifier: Modifier = Modifier
) {
    // Draws nothing after the transition finishes or if either value is missing.
    if (!coordinator.isTransitioning) return
    val source = coordinator.sourceBounds ?: return
    val posterUrl = coordinator.activePosterUrl ?: return

    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidth = with(density) { configuration.screenWidthDp.dp.toPx() }
    val heroHeight = with(density) { 360.dp.toPx() }
    val itemKey = coordinator.activeItemKey
    val isManga = itemKey?.startsWith("manga_") == true
    val isNovel = itemKey?.startsWith("novel_") == true
    val isMangaOrNovel = isManga || isNovel
    // Used until the detail screen reports real bounds. Keys starting with "manga_" or "novel_"
    // target a 125×180 dp cover at (16, 86) dp; all other keys fill a full-width hero 360 dp tall.
    val defaultTarget = if (isMangaOrNovel) {
        val w = with(density) { 125.dp.toPx() }
        val h = with(density) { 180.dp.toPx() }
        val left = with(density) { 16.dp.toPx() }
        val top = with(density) { 86.dp.toPx() }
        Rect(left, top, left + w, top + h)
    } else {
        Rect(0f, 0f, screenWidth, heroHeight)
    }
    val target = coordinator.targetBounds ?: defaultTarget
    // Coerced into 0 to 1 so a value outside that range from the easing cannot overshoot the
    // target rectangle.
    val p = coordinator.progress.value.toFloat().coerceIn(0f, 1f)

    // A linear blend. For example, with source left 20, target left 0 and p = 0.5, the result is
    // 10. Width and height are kept at least 1 px.
    val left = source.left + (target.left - source.left) * p
    val top = source.top + (target.top - source.top) * p
    val width = (source.width + (target.width - source.width) * p).coerceAtLeast(1f)
    val height = (source.height + (target.height - source.height) * p).coerceAtLeast(1f)
    // Manga/novel: keep uniform rounded-rect corners
    val cornerRadius = if (isMangaOrNovel) {
        // Any other poster starts at 12 dp corners and squares off as it arrives, with 6 dp at p =
        // 0.5 and 0 at p = 1.
        14f
    } else {
        (12f * (1f - p)).coerceAtLeast(0f)
    }

    // The high z-index keeps the poster above both screens during navigation.
    Box(modifier = modifier.fillMaxSize().zIndex(100f)) {
        Box(
            modifier = Modifier
                .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .size(
                    width = with(density) { width.toDp() },
                    height = with(density) { height.toDp() }
                )
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(Color(0xFF0F1117))
        ) {
            AsyncImage(
                model = posterUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Fade the bottom gradient in as the poster approaches the hero
            if (!isMangaOrNovel && p > 0.3f) {
                // Maps p from 0.3 to 1 onto 0 to 1, then caps it at 0.9. At p = 0.65 this gives
                // 0.5, and at p = 1 the scrim reaches only 90% opacity.
                val gradP = ((p - 0.3f) / 0.7f).coerceIn(0f, 0.9f)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color(0x8004060A).copy(alpha = 0.5f * gradP),
                                    Color(0xFF04060A).copy(alpha = gradP)
                                )
                            )
                        )
                )
            }
        }
    }
}
