/*
 * Draws an animated circular loading indicator with an optional caption below it. One infinite
 * transition drives three floats: a clockwise angle, a counter-clockwise angle and a core scale.
 * The Canvas reads these each frame to place orbiting dots and to size the pulsing core. Theme
 * settings read from composition locals change the behavior. Power saving slows both orbits, hides
 * the outer track and its three dots, and cuts the inner dots from six to three. Reduced motion
 * freezes the core size, but the orbits keep turning.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.localThemeColors
import com.ixnonex.aniverse.ui.theme.localThemeSettings

@Composable
fun AnimeLiquidLoader(
    modifier: Modifier = Modifier,
    size: Dp = 68.dp,
    label: String? = "Extracting Streams..."
) {
    val colors = localThemeColors.current
    val settings = localThemeSettings.current
    val powerSavingEnabled = settings.isPowerSavingEnabled
    val reducedMotionEnabled = settings.isReducedMotionEnabled

    // All three animated values share this one transition, so they run together for as long as the
    // loader stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "liquid_aura")

    // Rotation animations for orbiting particles
    val rotationCW by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (powerSavingEnabled) 3200 else 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "orbit_cw"
    )

    // Runs from 360 down to 0, so these dots move against the inner dots. One turn takes 2400 ms,
    // or 4500 ms with power saving.
    val rotationCCW by infiniteTransition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (powerSavingEnabled) 4500 else 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "orbit_ccw"
    )

    // Core pulse in and out
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.86f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "core_pulse"
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(size)) {
                // Here `size` is the Dp parameter, not DrawScope's size, because a parameter wins
                // over a receiver member. For example, 68.dp at density 2 gives 136 px, a center
                // of (68, 68) and a canvasRadius of 62.
                val center = Offset(size.toPx() / 2f, size.toPx() / 2f)
                val canvasRadius = (size.toPx() / 2f) - 6f

                // Pulsating core Sphere
                val coreRadius = 0.42f * canvasRadius * if (reducedMotionEnabled) 1f else pulseScale

                // Glassmorphic soft backdrop glow
                val glowColors = listOf(
                    colors.primary.copy(alpha = 0.85f),
                    colors.secondary.copy(alpha = 0.5f),
                    Color.Transparent
                )
                // The gradient fades to transparent at the aura's edge, so the glow has no hard
                // rim.
                val auraRadius = coreRadius * 1.5f

                drawCircle(
                    brush = Brush.radialGradient(
                        colors = glowColors,
                        center = center,
                        radius = auraRadius
                    ),
                    radius = auraRadius,
                    center = center
                )

                // The solid core is drawn over the glow at 0.65 of coreRadius, so it pulses along
                // with the aura.
                drawCircle(
                    color = colors.primary,
                    radius = coreRadius * 0.65f,
                    center = center
                )

                // Draw 2 Subtle Orbital Rings (Circle tracks with particles)
                val ringRadius = canvasRadius * 0.82f

                // With canvasRadius 62, this inner track has a radius of about 50.8 px. The
                // clockwise dots travel along it.
                drawCircle(
                    color = colors.primary.copy(alpha = 0.25f),
                    radius = ringRadius,
                    center = center,
                    style = Stroke(width = 1.5f)
                )

                // The outer track uses the full canvasRadius. The 6 px inset leaves room for the
                // 2.5 px outer dots: 62 + 2.5 = 64.5, which stays within the 68 px half-width.
                if (!powerSavingEnabled) {
                    drawCircle(
                        color = colors.secondary.copy(alpha = 0.2f),
                        radius = canvasRadius,
                        center = center,
                        style = Stroke(width = 1.0f)
                    )
                }

                // Draw Clockwise Particles
                val particleCount = if (powerSavingEnabled) 3 else 6
                // Alpha is (i + 1) / count with a floor of 0.35. With six dots this gives 0.35,
                // 0.35, 0.5, 0.67, 0.83 and 1.0. Dot 0 is the largest at 3.5 px but among the
                // faintest.
                for (i in 0 until particleCount) {
                    // Spreads the dots evenly: six dots sit 60° apart and three sit 120° apart.
                    val offsetAngle = (360f / particleCount) * i
                    val currentRotation = rotationCW + offsetAngle

                    // Zero degrees lies right of center. Because screen y grows downward, a rising
                    // angle moves a dot clockwise on screen.
                    val angleRad = Math.toRadians(currentRotation.toDouble())
                    val px = center.x + (ringRadius * Math.cos(angleRad)).toFloat()
                    val py = center.y + (ringRadius * Math.sin(angleRad)).toFloat()

                    // Glowing tiny dots
                    drawCircle(
                        color = colors.primary.copy(alpha = ((i + 1).toFloat() / particleCount).coerceIn(0.35f, 1f)),
                        radius = if (i == 0) 3.5f else 2.2f,
                        center = Offset(px, py)
                    )
                }

                if (!powerSavingEnabled) {
                    // Draw counter-clockwise outer particles
                    for (i in 0 until 3) {
                        // Three dots sit 120° apart on the outermost track, and all follow
                        // rotationCCW.
                        val counterOffsetAngle = 120f * i
                        val currentRotation = rotationCCW + counterOffsetAngle

                        val angleRad = Math.toRadians(currentRotation.toDouble())
                        val px = center.x + (canvasRadius * Math.cos(angleRad)).toFloat()
                        val py = center.y + (canvasRadius * Math.sin(angleRad)).toFloat()

                        drawCircle(
                            color = colors.secondary.copy(alpha = 0.8f),
                            radius = 2.5f,
                            center = Offset(px, py)
                        )
                    }
                }
            }
        }

        // A null label drops both the spacer and the text, so the column holds only the canvas
        // box.
        label?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                text = it,
                color = colors.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
