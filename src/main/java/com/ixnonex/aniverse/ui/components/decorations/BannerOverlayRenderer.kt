/*
 * Draws looping, decorative particle overlays for a banner and lists the effects that can be
 * chosen. BannerOverlayRenderer turns an effect id into one of five private canvases and drives
 * them with a single progress value that climbs linearly from 0 to 1 over ten seconds, then
 * restarts. Each canvas builds its particle list once with remember, either from the particle's
 * index or from a fixed table. On every frame it recomputes positions from progress and the canvas
 * size, so particles follow the same repeatable paths on every cycle.
 */
package com.ixnonex.aniverse.ui.components.decorations

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every id here is also handled by BannerOverlayRenderer: "none" hits its early return and the
 * other five match a branch of its when, so each listed preset either draws its effect or draws
 * nothing.
 */
val BANNER_EFFECT_PRESETS = listOf(
    BannerEffectPreset("none", "None", "Clean banner with no overlays"),
    BannerEffectPreset("sakura", "Sakura Petals", "Soft cherry blossom petals gracefully drifting"),
    BannerEffectPreset("butterflies", "Butterflies", "Luminous fairy butterflies fluttering around"),
    BannerEffectPreset("starlight", "Starlight Fireflies", "Pulsing golden embers and starlight orbs"),
    BannerEffectPreset("embers", "Fiery Sparks", "Rising volcanic flame sparks and embers"),
    BannerEffectPreset("snow", "Celestial Snow", "Gentle crystalline winter snowfall")
)

/**
 * Draws an animated particle overlay on top of a banner, chosen by [effectId].
 * Nothing is drawn for a null, blank or "none" id.
 */
@Composable
fun BannerOverlayRenderer(
    effectId: String?,
    modifier: Modifier = Modifier
) {
    // Returning here, before any transition is created, means a disabled overlay runs no
    // animation. Because isNullOrBlank has returned false, effectId is smart-cast to non-null
    // below.
    if (effectId.isNullOrBlank() || effectId == "none") return

    val infiniteTransition = rememberInfiniteTransition(label = "BannerOverlay")
    // With linear easing, progress is proportional to elapsed time, so 2.5 s into a cycle it is
    // 0.25. RepeatMode.Restart sends it from 1 straight back to 0, and every position formula
    // below then starts again from its initial value.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "BannerProgress"
    )

    // The Box gets its size only from the caller's modifier; each canvas uses fillMaxSize to take
    // up that area.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Matching ignores case and accepts one alias per effect. An unrecognized id leaves the
        // Box empty.
        when (effectId.lowercase()) {
            "sakura", "sakura_petals" -> SakuraPetalsCanvas(progress)
            "butterflies", "butterfly" -> ButterfliesCanvas(progress)
            "starlight", "fireflies" -> StarlightCanvas(progress)
            "embers", "fire" -> EmbersCanvas(progress)
            "snow", "snowfall" -> SnowCanvas(progress)
        }
    }
}

// -----------------------------------------------------------------------------------------------
// 1. SAKURA PETALS ANIMATION
// -----------------------------------------------------------------------------------------------

@Composable
private fun SakuraPetalsCanvas(progress: Float) {
    // remember has no keys, so the petal list is built once and reused for as long as this
    // composable stays in composition.
    val petals = remember {
        val petalCount = 20
        val colors = listOf(
            Color(0xFFFFB7C5),
            Color(0xFFFF8DA1),
            Color(0xFFFFAEC9),
            Color(0xFFFFC0CB)
        )
        // % binds as tightly as *, so index * 0.17f % 1.0f means (index * 0.17f) % 1.0f. For index
        // 3 the arguments are 0.666, 0.189, 0.45 + 9 * 0.04 = 0.81, -0.17, 44, 4.4, 21 and 315,
        // with colors[3]; colors repeat every four petals.
        List(petalCount) { index ->
            Petal(
                (index * 0.052f + index * 0.17f % 1.0f) % 1.0f,
                (index * 0.063f) % 1.0f,
                0.45f + (index * 13 % 10) * 0.04f,
                -0.15f - (index * 7 % 10) * 0.02f,
                20f + (index % 5) * 8f,
                2f + (index % 4) * 0.8f,
                12f + (index % 6) * 3f,
                180f + (index % 7) * 45f,
                colors[index % colors.size]
            )
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // The vertical ratio wraps with % 1f, so a petal that leaves the bottom reappears at the
        // top: a ratio of 0.9 that gains 0.3 becomes 0.2 of the height.
        petals.forEachIndexed { index, petal ->
            val currentY = (petal.startYRatio + petal.speedY * progress) % 1f * h
            // The x position is start plus drift, both scaled by width, plus a sine sway measured
            // in pixels. Adding index to the phase keeps the petals from swaying in step.
            val currentX = (petal.startXRatio * w + petal.speedX * progress * w +
                    sin((progress * petal.swayFreq + index) * Math.PI.toFloat() * 2f) * petal.swayAmp) % w

            // Kotlin's % keeps the sign of the dividend, so currentX can be negative; adding w and
            // taking % w again maps -30 to 370 on a 400 px canvas.
            val normalizedX = (currentX + w) % w
            // Multiplying index by 40 degrees staggers the starting angles so the petals don't all
            // face the same way.
            val rotation = (progress * petal.rotationSpeed + index * 40f) % 360f

            // Pivoting on the petal's own position spins it in place rather than swinging it
            // around the canvas origin.
            rotate(rotation, pivot = Offset(normalizedX, currentY)) {
                // The outline is mirrored about the vertical line through the petal: its tip is
                // petal.size above the center, its bottom 0.8 × size below, and control points 0.6
                // × size to either side set the width.
                val path = Path().apply {
                    moveTo(normalizedX, currentY - petal.size)
                    cubicTo(
                        normalizedX + petal.size * 0.6f, currentY - petal.size * 0.6f,
                        normalizedX + petal.size * 0.6f, currentY + petal.size * 0.4f,
                        normalizedX, currentY + petal.size * 0.8f
                    )
                    cubicTo(
                        normalizedX - petal.size * 0.6f, currentY + petal.size * 0.4f,
                        normalizedX - petal.size * 0.6f, currentY - petal.size * 0.6f,
                        normalizedX, currentY - petal.size
                    )
                    close()
                }

                // All petals share a fixed 0.65 alpha, whatever their base color.
                drawPath(
                    path = path,
                    color = petal.baseColor.copy(alpha = 0.65f)
                )
            }
        }
    }
}

// -----------------------------------------------------------------------------------------------
// 2. BUTTERFLIES FLUTTERING ANIMATION
// -----------------------------------------------------------------------------------------------

@Composable
private fun ButterfliesCanvas(progress: Float) {
    // These five entries are fixed literals rather than values derived from the index, and each
    // takes its own color from the list.
    val butterflies = remember {
        val colors = listOf(
            Color(0xFF38BDF8),
            Color(0xFFA855F7),
            Color(0xFFFBBF24),
            Color(0xFF34D399),
            Color(0xFFFB7185)
        )
        listOf(
            Butterfly(0.2f, 0.35f, 1.1f, 18f, 70f, 25f, 1.0f, colors[0]),
            Butterfly(0.75f, 0.4f, 1.0f, 22f, 85f, 30f, 0.8f, colors[1]),
            Butterfly(0.48f, 0.65f, 0.9f, 20f, 60f, 20f, 1.2f, colors[2]),
            Butterfly(0.85f, 0.7f, 0.85f, 24f, 50f, 18f, 0.9f, colors[3]),
            Butterfly(0.12f, 0.75f, 0.95f, 19f, 65f, 22f, 1.1f, colors[4])
        )
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // The angle advances with progress and is offset by index. Using frequency 1 on x and 1.5
        // on y traces a looping, non-circular path around the anchor point. The flap factor, |cos|
        // × 0.75 + 0.25, stays between 0.25 and 1, so the wings never shrink to zero width.
        butterflies.forEachIndexed { index, b ->
            val angle = progress * b.speedAngle * Math.PI.toFloat() * 2f + index
            val cx = b.initialX * w + cos(angle) * b.pathRadiusX
            val cy = b.initialY * h + sin(angle * 1.5f) * b.pathRadiusY

            // Calculate flapping scale (simulating wing opening/closing)
            val flapScale = abs(cos(progress * b.flapSpeed * Math.PI.toFloat() * 2f + index)) * 0.75f + 0.25f

            // Draw background subtle fairy glow point
            drawCircle(
                color = b.color.copy(alpha = 0.22f),
                radius = 16f * b.scale,
                center = Offset(cx, cy)
            )

            // Draw detailed wings
            drawButterflyWings(cx, cy, b.scale, flapScale, b.color)
        }
    }
}

/**
 * Draws two mirrored wing paths and a white body dot on top of them. Only the wing width follows
 * flapScale; the height depends on scale alone. At scale 1 and flapScale 0.25 the wings are 3 px
 * wide and 10 px tall.
 */
private fun DrawScope.drawButterflyWings(
    cx: Float,
    cy: Float,
    scale: Float,
    flapScale: Float,
    color: Color
) {
    val wingWidth = 12f * scale * flapScale
    val wingHeight = 10f * scale

    // Left wing
    val leftTopWing = Path().apply {
        moveTo(cx, cy)
        // This curve starts and ends at the center, forming the upper lobe, which reaches up to
        // 1.2 × wingHeight above it.
        cubicTo(
            cx - wingWidth * 1.2f, cy - wingHeight * 1.2f,
            cx - wingWidth * 1.4f, cy - wingHeight * 0.3f,
            cx, cy
        )
        // A second, smaller loop below the center forms the lower lobe of the same wing.
        cubicTo(
            cx - wingWidth * 0.9f, cy + wingHeight * 0.3f,
            cx - wingWidth * 0.8f, cy + wingHeight * 0.8f,
            cx, cy
        )
        close()
    }

    // Right wing
    val rightTopWing = Path().apply {
        moveTo(cx, cy)
        // The same lobes as the left wing with the x offsets negated, so the pair is symmetric
        // about cx.
        cubicTo(
            cx + wingWidth * 1.2f, cy - wingHeight * 1.2f,
            cx + wingWidth * 1.4f, cy - wingHeight * 0.3f,
            cx, cy
        )
        cubicTo(
            cx + wingWidth * 0.9f, cy + wingHeight * 0.3f,
            cx + wingWidth * 0.8f, cy + wingHeight * 0.8f,
            cx, cy
        )
        close()
    }

    // Both wings are drawn at 0.78 alpha. The body circle comes last, so it stays visible over the
    // point where the wings meet.
    drawPath(leftTopWing, color = color.copy(alpha = 0.78f))
    drawPath(rightTopWing, color = color.copy(alpha = 0.78f))

    // Butterfly body
    drawCircle(
        color = Color.White.copy(alpha = 0.9f),
        radius = 2f * scale,
        center = Offset(cx, cy)
    )
}

// -----------------------------------------------------------------------------------------------
// 3. STARLIGHT FIREFLIES / PULSING ORBS ANIMATION
// -----------------------------------------------------------------------------------------------

@Composable
private fun StarlightCanvas(progress: Float) {
    // Multiplying by 17 and 23 modulo 100 scatters the stars. Index 5 sits at x 0.85, y 0.15, with
    // arguments 4.5, 3 and 0.12.
    val stars = remember {
        val starCount = 22
        val colors = listOf(
            Color(0xFFFDE047),
            Color(0xFF38BDF8),
            Color(0xFFA78BFA),
            Color(0xFFF472B6)
        )
        List(starCount) { index ->
            Star(
                (index * 17 % 100) / 100f,
                (index * 23 % 100) / 100f,
                3f + (index % 4) * 1.5f,
                3f + (index % 5) * 1.2f,
                0.12f + (index * 3 % 5) * 0.04f,
                colors[index % colors.size]
            )
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Subtracting the drift can make the ratio negative. The double wrap, % 1f then + 1f then
        // % 1f, maps -0.2 to 0.8, so stars that rise off the top re-enter at the bottom.
        stars.forEachIndexed { index, star ->
            val currentY = ((star.yRatio - star.driftSpeed * progress) % 1f + 1f) % 1f * h
            // The sway is ±10 px. Because progress × 4 covers only 4 radians per cycle, this is
            // less than one full sine period.
            val currentX = (star.xRatio * w + sin(progress * 4f + index) * 10f) % w

            // Soft dynamic brightness flashing
            val pulse = (sin((progress * star.pulseFreq + index) * Math.PI.toFloat() * 2f) + 1f) / 2f
            // pulse runs from 0 to 1, so alpha ranges from 0.2 to 0.85 and a star never disappears
            // completely.
            val starAlpha = 0.2f + pulse * 0.65f

            // Each star is a radial gradient glow 3.5 × its radius that fades to transparent, with
            // a white core 0.6 × its radius at the same alpha.
            val center = Offset(currentX, currentY)

            // Draw outer soft blur glow effect
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(star.color.copy(alpha = starAlpha), Color.Transparent),
                    center = center,
                    radius = star.radius * 3.5f
                ),
                radius = star.radius * 3.5f,
                center = center
            )

            // Fireflies core spark dot
            drawCircle(
                color = Color.White.copy(alpha = starAlpha),
                radius = star.radius * 0.6f,
                center = center
            )
        }
    }
}

// -----------------------------------------------------------------------------------------------
// 4. FIERY SPARKS / RISING EMBERS PARTICLES ANIMATION
// -----------------------------------------------------------------------------------------------

@Composable
private fun EmbersCanvas(progress: Float) {
    // For index 5 the arguments are 0.95, 0.55, -0.5, sin(5) × 0.08 ≈ -0.077, 18, 5, 5 and 0, with
    // the third color. The third argument is always negative, and the colors cycle every three
    // embers.
    val embers = remember {
        val embersCount = 20
        List(embersCount) { index ->
            Petal(
                (index * 19 % 100) / 100f,
                (index * 31 % 100) / 100f,
                -0.5f - (index % 5) * 0.08f,
                (sin(index.toDouble()) * 0.08f).toFloat(),
                12f + (index % 4) * 6f,
                3f + (index % 3),
                3.5f + (index % 4) * 1.5f,
                0f,
                when (index % 3) {
                    0 -> Color(0xFFFF4D00)
                    1 -> Color(0xFFFFAA00)
                    else -> Color(0xFFFF2200)
                }
            )
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // The vertical ratio is wrapped twice, as in the starlight canvas, so it stays in 0..1
        // even when it falls below zero.
        embers.forEachIndexed { index, ember ->
            val currentYRatio = ((ember.startYRatio + ember.speedY * progress) % 1f + 1f) % 1f
            // The same ratio also sets the fade: alpha = 1 - (1 - r)², clamped to 0.2..0.85. So r
            // = 0.5 gives 0.75, r = 0.1 gives 0.19, which is raised to 0.2, and r near 1 is capped
            // at 0.85.
            val currentY = currentYRatio * h
            // Unlike the petals, this x has no drift term: an ember only sways around its starting
            // column.
            val currentX = (ember.startXRatio * w + sin(progress * ember.swayFreq + index) * ember.swayAmp) % w

            // Fade depending on the ember's vertical position
            val alpha = (1f - (1f - currentYRatio) * (1f - currentYRatio)).coerceIn(0.2f, 0.85f)

            val center = Offset(currentX, currentY)

            // Draw glowing burning ember
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(ember.baseColor.copy(alpha = alpha), Color.Transparent),
                    center = center,
                    radius = ember.size * 2.8f
                ),
                radius = ember.size * 2.8f,
                center = center
            )

            // The white core is 0.45 × size, while the glow spans 2.8 × size; both use the same
            // alpha.
            drawCircle(
                color = Color.White.copy(alpha = alpha),
                radius = ember.size * 0.45f,
                center = center
            )
        }
    }
}

// -----------------------------------------------------------------------------------------------
// 5. SNOWFALL ANIMATION
// -----------------------------------------------------------------------------------------------

@Composable
private fun SnowCanvas(progress: Float) {
    // All 24 flakes share one color. For index 7 the arguments are 0.91, 0.89, 0.53, -0.13, 24, 4
    // and 6.6.
    val flakes = remember {
        val flakeCount = 24
        List(flakeCount) { index ->
            Petal(
                (index * 13 % 100) / 100f,
                (index * 27 % 100) / 100f,
                0.35f + (index % 4) * 0.06f,
                -0.1f - (index % 3) * 0.03f,
                14f + (index % 5) * 5f,
                2.5f + (index % 4) * 0.5f,
                3f + (index % 4) * 1.2f,
                0f,
                Color(0xFFE2E8F0)
            )
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        flakes.forEachIndexed { index, flake ->
            val currentY = (flake.startYRatio + flake.speedY * progress) % 1f * h
            val currentX = ((flake.startXRatio * w + flake.speedX * progress * w + sin(progress * flake.swayFreq + index) * flake.swayAmp) % w)
            // As with the petals, the second modulo brings a negative x back into 0..w.
            val normalizedX = (currentX + w) % w

            // Flakes are plain circles whose radius in pixels is flake.size, drawn at a fixed 0.65
            // alpha.
            drawCircle(
                color = flake.baseColor.copy(alpha = 0.65f),
                radius = flake.size,
                center = Offset(normalizedX, currentY)
            )
        }
    }
}
