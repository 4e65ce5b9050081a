/*
 * Draws the player's animated loading indicators, seekbars and icon-button backgrounds in Jetpack
 * Compose, each picked by a style enum through a when branch. CineLoadingBarRenderer drives one
 * infinite transition whose rotation and pulse values feed the canvas-drawn branches.
 * CineSeekbarRenderer clamps the played and buffered fractions, measures its own width with
 * onSizeChanged, and positions a thumb from that width, so the thumb sits at the start until a
 * first size arrives. CineButtonContainer wraps caller content and adds a clipped, tinted
 * background only when selected.
 */
package com.ixnonex.aniverse.player

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
// 3. RENDERER KOMPONEN LOADING BAR (JETPACK COMPOSE DRAWING ENGINE)
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun CineLoadingBarRenderer(
    style: LoadingBarStyle,
    palette: PlayerThemePalette = PlayerThemePalette.CLEAN_ZENKAI,
    accentColor: Color = Color.White,
    modifier: Modifier = Modifier,
    size: Dp = 50.dp
) {
    // One transition hosts both animations below, so they share a single frame clock. It is
    // remembered, so it keeps running across recompositions while this composable stays in the
    // composition.
    val infiniteTransition = rememberInfiniteTransition(label = "cineLoading")

    // Linear easing over 1100 ms gives a constant rotation speed. Restart is seamless because 360
    // and 0 degrees are the same orientation. Every Canvas branch reads this value through rotate.
    val spinRot by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "spinRot"
    )

    // Reverse makes the value swing from 0.85 to 1.15 and back, each leg taking 850 ms. Only the
    // ZENKAI_FLAME core reads it.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseScale"
    )

    // The caller's modifier comes first, then the fixed size, so every branch draws inside a
    // size-by-size square with its pieces centred.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        when (style) {
            // The Canvas is declared before the core Box, so the core draws on top of the ring. At
            // the default 50 dp the core is 18 dp wide, and scale resizes it only at draw time,
            // from 15.3 to 20.7 dp, without changing layout.
            LoadingBarStyle.ZENKAI_FLAME -> {
                // Ilustrasi Zenkai: Cincin energi api bersalur dengan inti pulsing
                Canvas(modifier = Modifier.fillMaxSize().rotate(spinRot)) {
                    // The sweep gradient spaces its four colours evenly round the full circle from
                    // 0 degrees. The 260-degree arc therefore fades from 0.9 alpha and ends just
                    // past the 0.15 stop, a sixth of the way toward transparent. Because arc and
                    // gradient share the rotated canvas, the fade stays attached to the arc as it
                    // spins.
                    val strokeThickness = 3.5.dp.toPx()
                    // Cincin luar gradien sapuan (Sweep)
                    drawArc(
                        brush = Brush.sweepGradient(
                            colors = listOf(
                                accentColor.copy(alpha = 0.9f),
                                accentColor.copy(alpha = 0.5f),
                                accentColor.copy(alpha = 0.15f),
                                Color.Transparent
                            )
                        ),
                        startAngle = 0f,
                        sweepAngle = 260f,
                        useCenter = false,
                        style = Stroke(width = strokeThickness, cap = StrokeCap.Round)
                    )
                }
                // Inti energi bercahaya di tengah
                Box(
                    modifier = Modifier
                        .size(size * 0.36f)
                        .scale(pulseScale)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.20f))
                )
            }

            // The arcs cover 0 to 120 and 180 to 300 degrees, so they sit opposite each other with
            // two 60-degree gaps.
            LoadingBarStyle.NEON_PULSE -> {
                // Ilustrasi Neon: Dua busur berseberangan yang berputar bersama
                Canvas(modifier = Modifier.fillMaxSize().rotate(spinRot)) {
                    val strokeWidth = 3.dp.toPx()
                    // Angles run clockwise from three o'clock, and with no size or topLeft given,
                    // the arc spans the whole canvas bounds.
                    drawArc(
                        color = accentColor.copy(alpha = 0.85f),
                        startAngle = 0f,
                        sweepAngle = 120f,
                        useCenter = false,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                    drawArc(
                        color = accentColor.copy(alpha = 0.35f),
                        startAngle = 180f,
                        sweepAngle = 120f,
                        useCenter = false,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
                // Drawn after the Canvas, so it sits over the centre. At 0.28 of the box it is 14
                // dp at the default size, and it does not pulse because no scale is applied.
                Box(
                    modifier = Modifier
                        .size(size * 0.28f)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.45f))
                )
            }

            // Four 70-degree arcs start at 10, 100, 190 and 280 degrees, leaving 20-degree gaps
            // between them. Even segments (0 and 2) get the brighter alpha, so bright and dim
            // alternate around the ring.
            LoadingBarStyle.CYBER_WAVE -> {
                // Segmen busur putus-putus yang berputar
                Canvas(modifier = Modifier.fillMaxSize().rotate(spinRot)) {
                    val strokeWidth = 2.5.dp.toPx()
                    for (segment in 0..3) {
                        val segColor = if (segment % 2 == 0) accentColor.copy(alpha = 0.85f) else accentColor.copy(alpha = 0.30f)
                        // Segment 3 gives 3 * 90 + 10 = 280 degrees. Its arc ends at 350, ten
                        // degrees before segment 0 begins.
                        val angle = segment * 90f + 10f
                        drawArc(
                            color = segColor,
                            startAngle = angle,
                            sweepAngle = 70f,
                            useCenter = false,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Square)
                        )
                    }
                }
            }

            // With no progress value, CircularProgressIndicator is indeterminate and animates
            // itself, so this branch uses neither spinRot nor pulseScale. It is sized to 85
            // percent of the box, 42.5 dp at the default.
            LoadingBarStyle.MINIMAL_ARC -> {
                // Minimalis: Ring pemuatan sangat tipis sangat halus
                CircularProgressIndicator(
                    modifier = Modifier.size(size * 0.85f),
                    color = accentColor.copy(alpha = 0.85f),
                    strokeWidth = 2.8.dp,
                    trackColor = accentColor.copy(alpha = 0.15f)
                )
            }

            // Inside the DrawScope, this.size is the canvas size in pixels, not the Dp parameter
            // of the same name. The dots sit at fixed angles and move only through rotate.
            LoadingBarStyle.QUANTUM_DOTS -> {
                // Ilustrasi Energi Radar: 3 titik kuantum mengitari orbit seragam
                Canvas(modifier = Modifier.fillMaxSize().rotate(spinRot)) {
                    val centerX = this.size.width / 2f
                    val centerY = this.size.height / 2f
                    // The radius divides the shorter side by 2.6 so orbit plus dot stay inside the
                    // canvas. On a 100 px square the orbit is about 38.5 px, leaving about 11.5 px
                    // of margin, more than the 9 px dot radius at density 2.
                    val orbitRadius = (this.size.width.coerceAtMost(this.size.height) / 2.6f)
                    val dotRadius = 4.5.dp.toPx()

                    // Only the first dot is drawn at 0.9 alpha and the other two at 0.4, so one
                    // dot leads the group as it turns.
                    for (i in 0..2) {
                        // i = 0, 1, 2 gives 0, 120 and 240 degrees in radians. On a 100 px canvas
                        // the dots land near (88.5, 50), (30.8, 83.3) and (30.8, 16.7), with y
                        // growing downward.
                        val angle = i * 120.0 * (Math.PI / 180.0)
                        val px = centerX + (orbitRadius * cos(angle)).toFloat()
                        val py = centerY + (orbitRadius * sin(angle)).toFloat()
                        drawCircle(
                            color = accentColor.copy(alpha = if (i == 0) 0.9f else 0.4f),
                            radius = dotRadius,
                            center = Offset(px, py)
                        )
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 4. RENDERER KOMPONEN SEEKBAR (5 VARIAN UI MODERN)
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun CineSeekbarRenderer(
    style: SeekbarStyle,
    palette: PlayerThemePalette = PlayerThemePalette.CLEAN_ZENKAI,
    accentColor: Color = Color.White,
    playedFrac: Float,
    bufferedFrac: Float,
    isScrubbing: Boolean,
    heightDp: Float = 3.5f,
    modifier: Modifier = Modifier
) {
    // heightDp sets the track height only for GLOW_CAPSULE, CYBER_SEGMENTS and WAVE_ENERGY;
    // MINIMAL_NEON and CHUNKY_GLASS use fixed heights.
    val trackHeight = heightDp.dp
    // The thumb grows from 12 dp to 16 dp while scrubbing. xOffset is recomputed with the larger
    // size, so the thumb still ends at the track's right edge.
    val thumbSize = if (isScrubbing) 16.dp else 12.dp
    // Clamping keeps both fractions in 0..1. A value like 1.3 draws a full bar and -0.2 draws
    // none, instead of reaching fillMaxWidth or the canvas widths out of range.
    val safePlayedFrac = playedFrac.coerceIn(0f, 1f)
    val safeBufferedFrac = bufferedFrac.coerceIn(0f, 1f)

    // Holds the measured row width in pixels. It starts at 0, so before the first measurement
    // every thumb offset is 0.
    var rowWidthPx by remember { mutableFloatStateOf(0f) }
    // Converted to pixels so it can be subtracted from rowWidthPx, which onSizeChanged reports in
    // pixels.
    val thumbSizePx = with(LocalDensity.current) { thumbSize.toPx() }
    // Travel is the row width minus the thumb, so the thumb's right edge reaches the end at 1.0.
    // For example, a 1000 px row with a 36 px thumb (12 dp at density 3) at fraction 0.5 gives
    // (1000 - 36) * 0.5 = 482 px. coerceAtLeast(0) keeps the offset non-negative when the row is
    // narrower than the thumb.
    val xOffset = ((rowWidthPx - thumbSizePx).coerceAtLeast(0f) * safePlayedFrac).roundToInt()

    // A fixed 28 dp row is taller than any track or thumb here, and CenterStart centres both
    // vertically so the thumb overlaps the track. Width-0 reports are ignored, so the last
    // positive width is kept.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp)
            .onSizeChanged { if (it.width > 0) rowWidthPx = it.width.toFloat() },
        contentAlignment = Alignment.CenterStart
    ) {
        when (style) {
            // The Box-based styles share one pattern: base track, buffered fill, then played fill.
            // Later children draw on top, so the played fill covers whatever buffered part it
            // overlaps.
            SeekbarStyle.GLOW_CAPSULE -> {
                // 1. Lajur kapsul bundar padat
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(trackHeight)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x35FFFFFF)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A zero fraction skips composing the fill entirely.
                    if (safeBufferedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safeBufferedFrac)
                                .background(Color(0x55FFFFFF))
                        )
                    }
                    // The thumb after this track is a sibling in the outer Box, so the capsule
                    // clip does not cut it. Its shadow comes before clip, so the accent-tinted
                    // shadow falls outside the circle.
                    if (safePlayedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safePlayedFrac)
                                .background(accentColor.copy(alpha = 0.90f))
                        )
                    }
                }
                // Thumb presisi dengan shadow berwarna aksen
                Box(
                    modifier = Modifier
                        .offset { IntOffset(xOffset, 0) }
                        .size(thumbSize)
                        .shadow(elevation = 4.dp, shape = CircleShape, spotColor = accentColor)
                        .clip(CircleShape)
                        .background(accentColor)
                        .border(1.5.dp, accentColor.copy(alpha = 0.70f), CircleShape)
                )
            }

            // This track is a fixed 2.5 dp line that ignores heightDp. Its 8 dp dot computes its
            // own offset instead of using thumbSize.
            SeekbarStyle.MINIMAL_NEON -> {
                // 2. Lajur garis tipis elegan
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.5.dp)
                        .background(Color(0x25FFFFFF)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (safeBufferedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safeBufferedFrac)
                                .background(Color(0x40FFFFFF))
                        )
                    }
                    if (safePlayedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safePlayedFrac)
                                .background(accentColor.copy(alpha = 0.90f))
                        )
                    }
                }
                // Titik bersinar geser presisi
                val dotSizePx = with(LocalDensity.current) { 8.dp.toPx() }
                // Scaling by 1.5 while scrubbing happens only at draw time, around the dot's
                // centre. The offset therefore still uses the unscaled 8 dp, and the grown dot
                // spills 2 dp past each side.
                val pointDotXOffset = ((rowWidthPx - dotSizePx).coerceAtLeast(0f) * safePlayedFrac).roundToInt()

                Box(
                    modifier = Modifier
                        .offset { IntOffset(pointDotXOffset, 0) }
                        .size(8.dp)
                        .scale(if (isScrubbing) 1.5f else 1.0f)
                        .clip(CircleShape)
                        .background(accentColor)
                        .border(1.dp, accentColor.copy(alpha = 0.70f), CircleShape)
                )
            }

            // A fixed 6 dp track with 4 dp corners and a 0.5 dp border. Its 14 dp rounded-square
            // thumb stays the same size whether or not scrubbing.
            SeekbarStyle.CHUNKY_GLASS -> {
                // 3. Lajur kaca-solid tebal bergaya neo-brutalism modern
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0x30FFFFFF))
                        .border(0.5.dp, Color(0x20FFFFFF), RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (safeBufferedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safeBufferedFrac)
                                .background(Color(0x50FFFFFF))
                        )
                    }
                    if (safePlayedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safePlayedFrac)
                                .background(accentColor.copy(alpha = 0.90f))
                        )
                    }
                }
                // Thumb kaca kotak membulat
                val squareThumbSizePx = with(LocalDensity.current) { 14.dp.toPx() }
                // Same travel rule as xOffset with a 14 dp thumb. At 1000 px and density 3, 42 px
                // is subtracted, so a fraction of 1.0 puts the thumb at 958 px.
                val squareThumbXOffset = ((rowWidthPx - squareThumbSizePx).coerceAtLeast(0f) * safePlayedFrac).roundToInt()

                Box(
                    modifier = Modifier
                        .offset { IntOffset(squareThumbXOffset, 0) }
                        .size(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(accentColor)
                        .border(1.5.dp, accentColor.copy(alpha = 0.70f), RoundedCornerShape(4.dp))
                )
            }

            // Drawn entirely on a Canvas with no thumb, so isScrubbing has no effect here. The
            // canvas is 4 dp taller than trackHeight, 7.5 dp at the default.
            SeekbarStyle.CYBER_SEGMENTS -> {
                // 4. Lajur terbagi segmen modern cyber-tech grid balok
                Canvas(modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight + 4.dp)) {
                    val canvasWidth = this.size.width
                    val canvasHeight = this.size.height
                    // Skips all drawing until the canvas has a non-zero size.
                    if (canvasWidth <= 0f || canvasHeight <= 0f) return@Canvas

                    // Latar belakang segmen dasar
                    drawRect(color = Color(0x25FFFFFF), size = Size(canvasWidth, canvasHeight))

                    // Segmen buffering cadangan
                    if (safeBufferedFrac > 0f) {
                        // Rectangles start at the top-left, so each fill grows from the left edge
                        // by its width alone. The played rectangle is drawn after this one and
                        // covers it.
                        drawRect(color = Color(0x45FFFFFF), size = Size(canvasWidth * safeBufferedFrac, canvasHeight))
                    }

                    // Segmen progress berjalan solid
                    if (safePlayedFrac > 0f) {
                        drawRect(color = accentColor.copy(alpha = 0.90f), size = Size(canvasWidth * safePlayedFrac, canvasHeight))
                    }

                    // Memotong garis-garis segmen grid transparan agar terkesan terblok modern
                    val numberOfSegments = 20
                    // 20 segments need 19 separators, so the loop runs from 1 until 20 and leaves
                    // both ends undivided. At 1000 px the lines fall at 50, 100, up to 950 px.
                    val gapPx = canvasWidth / numberOfSegments
                    for (s in 1 until numberOfSegments) {
                        val gapX = s * gapPx
                        // The separators are drawn last, over every fill, so the dark lines cut
                        // through background, buffer and progress alike.
                        drawLine(
                            color = Color(0x55000000), // Gelap transparan kontras
                            start = Offset(gapX, 0f),
                            end = Offset(gapX, canvasHeight),
                            strokeWidth = 1.5.dp.toPx()
                        )
                    }
                }
            }

            // Like GLOW_CAPSULE but 1 dp taller, with paler fills and no thumb shadow. It reuses
            // xOffset and thumbSize, so its thumb grows while scrubbing.
            SeekbarStyle.WAVE_ENERGY -> {
                // 5. Lajur kapsul tipis membulat
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(trackHeight + 1.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x25FFFFFF)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (safeBufferedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safeBufferedFrac)
                                .background(Color(0x45FFFFFF))
                        )
                    }
                    if (safePlayedFrac > 0f) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(safePlayedFrac)
                                .background(accentColor.copy(alpha = 0.90f))
                        )
                    }
                }
                // Thumb solid bulat
                Box(
                    modifier = Modifier
                        .offset { IntOffset(xOffset, 0) }
                        .size(thumbSize)
                        .clip(CircleShape)
                        .background(accentColor)
                        .border(1.5.dp, accentColor.copy(alpha = 0.70f), CircleShape)
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// BUTTON CONTAINER HELPER
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun CineButtonContainer(
    iconPack: IconPackPreset = IconPackPreset.MODERN_MINIMAL,
    palette: PlayerThemePalette = PlayerThemePalette.CLEAN_ZENKAI,
    accentColor: Color = Color.White,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The caller's modifier is applied first and the style modifier after it, so clip and tint
    // land inside any padding or size the caller set.
    val containerModifier = modifier.then(
        when (iconPack) {
            // When unselected, each branch returns the empty Modifier and adds no background. clip
            // comes before background, so the tint takes the clip's shape.
            IconPackPreset.MODERN_MINIMAL ->
                if (isSelected) Modifier
                    .clip(CircleShape)
                    .background(accentColor.copy(alpha = 0.20f))
                else Modifier

            // ZENKAI_AURA and FROSTED_GLASS tint at 0.22 alpha; the other presets use 0.20.
            IconPackPreset.ZENKAI_AURA ->
                if (isSelected) Modifier
                    .clip(CircleShape)
                    .background(accentColor.copy(alpha = 0.22f))
                else Modifier

            // CYBER_NEON and RETRO_ARCADE use 8 dp rounded corners, BLADE_SAMURAI uses 6 dp, and
            // the rest use a circle.
            IconPackPreset.CYBER_NEON ->
                if (isSelected) Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(accentColor.copy(alpha = 0.20f))
                else Modifier

            IconPackPreset.FROSTED_GLASS ->
                if (isSelected) Modifier
                    .clip(CircleShape)
                    .background(accentColor.copy(alpha = 0.22f))
                else Modifier

            IconPackPreset.BLADE_SAMURAI ->
                if (isSelected) Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(accentColor.copy(alpha = 0.20f))
                else Modifier

            IconPackPreset.RETRO_ARCADE ->
                if (isSelected) Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(accentColor.copy(alpha = 0.20f))
                else Modifier
        }
    )
    // The content is centred, and the container takes its size from the content and the caller's
    // modifier.
    Box(modifier = containerModifier, contentAlignment = Alignment.Center) {
        content()
    }
}
