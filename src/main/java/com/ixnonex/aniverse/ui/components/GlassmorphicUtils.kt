/*
 * Provides two glass-style visual helpers for Compose. The first is a Modifier extension that
 * stacks an optional shadow, a clip, a translucent fill and a vertical-gradient border. The second
 * is a button composable that draws a gradient plate with a similar border, a top highlight
 * overlay and a row of caller content. The button keeps its own press state from tap gestures and
 * feeds it into a spring scale animation. The reduced-motion flag from the theme composition local
 * picks that spring's stiffness and bounce. The two helpers share no state.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Glassmorphic surface effect.
 * Creates a frosted-glass effect with subtle borders and translucency.
 */
fun Modifier.iosGlass(
    shape: Shape = RoundedCornerShape(18.dp),
    backgroundColor: Color = Color(0xCC0E131F),
    borderWidth: Dp = 1.dp,
    elevation: Dp = 0.dp
): Modifier {
    // Shadow comes before clip so it can draw outside the clipped shape, the fill is clipped to
    // the rounded corners, and the border is drawn last on top; an elevation of zero or less
    // chains an empty Modifier, so no shadow layer is added.
    return this
        .then(if (elevation > 0.dp) Modifier.shadow(elevation, shape) else Modifier)
        .clip(shape)
        .background(backgroundColor)
        .border(
            width = borderWidth,
            brush = Brush.verticalGradient(
                listOf(
                    Color(0x40FFFFFF), // Top highlight
                    Color(0x18FFFFFF), // Mid
                    Color(0x06FFFFFF), // Bottom
                    Color(0x22FFFFFF)  // Lower edge highlight
                )
            ),
            shape = shape
        )
}

/**
 * Liquid-glass style button.
 * Features:
 * - Gradient backplate
 * - Spring-based press animation
 * - Light reflection overlay
 */
@Composable
fun IosLiquidButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(16.dp),
    backgroundBrush: Brush = Brush.horizontalGradient(
        listOf(
            Color(0xFF38BDF8), // Sky blue
            Color(0xFF6366F1)  // Indigo
        )
    ),
    contentColor: Color = Color.White,
    content: @Composable RowScope.() -> Unit
) {
    // The reduced-motion flag read here is the only theme value used, and it only selects the
    // spring below.
    val themeSettings = com.ixnonex.aniverse.ui.theme.localThemeSettings.current
    // Remembered per button instance and changed only by the press handler; it decides the scale
    // target.
    var isPressed by remember { mutableStateOf(false) }
    
    // Reduced motion uses a stiff, non-bouncy spring
    val springSpec = if (themeSettings.isReducedMotionEnabled) {
        spring<Float>(stiffness = Spring.StiffnessHigh, dampingRatio = Spring.DampingRatioNoBouncy)
    } else {
        // A damping ratio below 1 lets the spring overshoot a little, so releasing the button
        // bounces past 1.0 before settling.
        spring<Float>(stiffness = Spring.StiffnessMediumLow, dampingRatio = 0.62f)
    }

    // The target is 0.94 only while pressed and enabled, so a 100dp button draws at about 94dp;
    // layout size stays the same because only the graphics layer scales.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.94f else 1.0f,
        animationSpec = springSpec,
        label = "ios_liquid_press"
    )

    // graphicsLayer comes first so the clip, fill, border, overlay and content all scale together.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .background(brush = backgroundBrush)
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0x60FFFFFF),
                        Color(0x15FFFFFF)
                    )
                ),
                shape = shape
            )
            .pointerInput(enabled) {
                // Keying pointerInput on enabled restarts this block when the flag changes; while
                // disabled it returns at once, so no press or tap is handled and onClick never
                // runs.
                if (!enabled) return@pointerInput
                // onPress sets the pressed state, suspends until the pointer is released or
                // cancelled, then clears it; onTap fires only on a completed tap, not on a
                // cancelled press.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        tryAwaitRelease()
                        isPressed = false
                    },
                    onTap = { onClick() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Highlight overlay from top
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        0.0f to Color(0x38FFFFFF),  // Upper highlight
                        0.45f to Color(0x08FFFFFF), // Diffused mid
                        1.0f to Color.Transparent   // Bottom transition
                    )
                )
        )

        // Drawn after the highlight overlay, so the caller's content sits above it, centred as a
        // whole by the Box.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
