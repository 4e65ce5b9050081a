package com.ixnonex.aniverse.ui.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SharedPosterCoordinator(
    private val scope: CoroutineScope
) {
    /**
     * Cycles IDLE, FORWARD, PRESENTED, BACKWARD, then back to IDLE.
     */
    var phase by mutableStateOf(SharedTransitionPhase.IDLE)
        private set

    var activeItemKey by mutableStateOf<String?>(null)
        private set

    var activePosterUrl by mutableStateOf<String?>(null)
        private set

    var sourceBounds by mutableStateOf<Rect?>(null)
        private set

    var targetBounds by mutableStateOf<Rect?>(null)
        private set

    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /**
     * Parses keys of the form "anime_<id>"; for example "anime_42" gives 42, while any other key
     * gives null.
     */
    val activeAnimeId: Int?
        get() = activeItemKey?.removePrefix("anime_")?.toIntOrNull()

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
        // A zero-sized source or a missing poster URL gives nothing to animate, so this navigates
        // with no state change and the phase stays as it was.
        if (bounds.width <= 0f || bounds.height <= 0f || posterUrl.isNullOrBlank()) {
            onNavigate()
            return
        }

        activeItemKey = itemKey
        activePosterUrl = posterUrl
        sourceBounds = bounds
        targetBounds = estimatedTargetBounds

        phase = SharedTransitionPhase.FORWARD

        // Navigate immediately, then animate
        onNavigate()

        // Start the animation to drive the poster to its target position
        scope.launch {
            progress.snapTo(0f)
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing)
            )
            // Runs only if the forward animation finished; if it was cancelled by a reverse, the
            // coroutine stops at animateTo and the phase stays BACKWARD.
            phase = SharedTransitionPhase.PRESENTED
        }
    }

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
        // Only an in-flight forward or presented poster can animate back; from IDLE or BACKWARD
        // this clears state and completes at once, so a second back press never starts a competing
        // reverse animation.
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

        phase = SharedTransitionPhase.BACKWARD

        scope.launch {
            // No snap first: reversing from the current progress lets a back press during FORWARD
            // shrink the poster from where it is, since animateTo cancels the running forward
            // animation.
            progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing)
            )
            reset()
            onComplete.invoke()
        }
    }

    fun reset() {
        phase = SharedTransitionPhase.IDLE
        activeItemKey = null
        activePosterUrl = null
        sourceBounds = null
        targetBounds = null
        // snapTo suspends, so the reset of progress runs in the scope rather than here.
        scope.launch {
            progress.snapTo(0f)
        }
    }

    val isTransitioning: Boolean
        get() = phase == SharedTransitionPhase.FORWARD || phase == SharedTransitionPhase.BACKWARD
}
