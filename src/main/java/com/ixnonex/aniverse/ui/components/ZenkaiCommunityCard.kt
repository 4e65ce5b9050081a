/*
 * Composes a community card that stacks four layers: a muted looping video, a darkening gradient,
 * a field of twinkling stars, and a logo-and-title row whose right side hands the two URL
 * parameters to ZenkaiCommunityRow. The particle list is built once and kept across
 * recompositions. One infinite transition feeds two animated values: a 0..2π phase that the star
 * Canvas turns into brightness, and an alpha pulse for the gradient border. The Canvas converts
 * each particle's fractional position to pixels on every draw, so the stars follow the card's
 * measured size.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.zenkaiFontFamily

/**
 * ZENKAI community card
 */
@Composable
fun ZenkaiCommunityCard(
    modifier: Modifier = Modifier,
    telegramUrl: String = "https://telegram.example/community",
    discordUrl: String = "https://discord.example/community"
) {
    // 24 star particles from a fixed seed so the layout stays stable
    val particles = remember {
        // Built inside remember, so recompositions driven by the border animation reuse this list
        // instead of reseeding it and scattering the stars anew.
        val list = mutableListOf<StarParticle>()
        val seed = 1337L
        val rand = java.util.Random(seed)
        repeat(24) { i ->
            val rx = rand.nextFloat()
            // rx and ry are fractions in [0, 1) of the canvas width and height, not pixels, so the
            // star field stretches with the card.
            val ry = rand.nextFloat()
            // The radius falls in [1.2, 3.4) px. For example, a draw of 0.5 gives 1.2 + 0.5 * 2.2
            // = 2.3.
            val dr = 1.2f + rand.nextFloat() * 2.2f // star radius
            // The offset spans one full cycle in radians, so stars peak at different moments of
            // the shared phase sweep instead of all at once.
            val ph = rand.nextFloat() * 2f * Math.PI.toFloat()
            // Only indices 0, 4, 8, 12, 16 and 20 qualify for cross spikes, which is 6 of the 24
            // stars.
            val sp = (i % 4 == 0)
            list.add(StarParticle(rx, ry, dr, ph, sp))
        }
        list
    }

    // A single transition drives both animated values below, so they run on one clock for as long
    // as the card stays composed.
    val infiniteTransition = rememberInfiniteTransition(label = "stars_twinkle")
    // Shared twinkle phase; each particle shifts it by its own phaseOffset
    val pulseAnimation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 4800,
                easing = LinearEasing,
                delayMillis = 0
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "twinkle_phase"
    )

    // The alpha rises from 0.5 to 0.95 over 2.4 s and then runs back down, a 4.8 s round trip.
    // Because it is read while the Box's modifier chain is built, every frame recomposes this
    // function, whereas the twinkle phase is read only inside the Canvas draw block.
    val glowBorderAnimation by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "border_pulse"
    )

    // Children draw in declaration order: video, gradient, stars, then the content row on top.
    // Those behind the row use matchParentSize, so the row alone sets the card's height. The
    // offset lifts the card 10 dp without changing the space it takes in layout.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .offset(y = (-10).dp)
            .clip(RoundedCornerShape(22.dp))
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(22.dp),
                spotColor = Color(0x60FF1E27)
            )
            .border(
                width = 1.3.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFFF1E27).copy(alpha = glowBorderAnimation), // Red
                        Color(0x70FFFFFF).copy(alpha = glowBorderAnimation), // White
                        Color(0xFFFF1E27).copy(alpha = glowBorderAnimation) // Red
                    )
                ),
                shape = RoundedCornerShape(22.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // 1. Core Looping Video Background layout using AndroidView
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { ctx ->
                com.ixnonex.aniverse.ui.components.VideoFrameLayout(ctx)
            },
            modifier = Modifier.matchParentSize()
        )

        // Dark overlay gradient to keep the text high contrast
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xD9100407),
                            Color(0x990B0205),
                            Color(0xF2070104)
                        )
                    )
                )
        )

        // Twinkling star particles overlaying the background
        Canvas(modifier = Modifier.matchParentSize()) {
            // Size is read on each draw pass, so a resized card repositions the stars without
            // rebuilding the particle list.
            val w = size.width
            val h = size.height

            particles.forEach { p ->
                val relX = p.relX * w
                // For example, relY 0.25 on a card 120 px tall puts the star 30 px from the top.
                val relY = p.relY * h
                
                // Dynamic twinkle brightness for the star
                val currentTwinkle = (kotlin.math.sin(pulseAnimation + p.phaseOffset).toFloat().let { v -> v * v } * 0.8f + 0.2f).coerceIn(0.12f, 1f)

                // The twinkle value is sin² of the shifted phase, scaled into 0.2..1. At π/2 it
                // gives 1.0, at π it gives 0.2, and at π/6 it gives 0.25 * 0.8 + 0.2 = 0.4. Since
                // sin² repeats every π, each star brightens twice per 4.8 s sweep. The result is
                // used directly as alpha for the glow, the core and the spikes.
                val alpha = currentTwinkle

                // Draw outer transparent glow
                drawCircle(
                    color = Color(0x60FF3B49).copy(alpha = alpha * 0.45f),
                    radius = p.radius * 2.8f,
                    center = Offset(relX, relY)
                )

                // Draw bright core
                drawCircle(
                    color = Color(0xFFFFF0F5).copy(alpha = alpha),
                    radius = p.radius,
                    center = Offset(relX, relY)
                )

                // Draw 4-way cross spikes on some twinkling stars
                if (p.hasSpikes && alpha > 0.55f) {
                    // Spikes appear only above the 0.55 alpha gate and lengthen as the star
                    // brightens. A radius of 2 at alpha 1 gives arms reaching 7 px each way, 14 px
                    // across.
                    val spikeLength = p.radius * 3.5f * alpha
                    val spikeColor = Color.White.copy(alpha = alpha * 0.7f)
                    // The horizontal arm and the vertical one below share the same color and
                    // length, so the cross stays symmetric around the core.
                    drawLine(
                        color = spikeColor,
                        start = Offset(relX - spikeLength, relY),
                        end = Offset(relX + spikeLength, relY),
                        strokeWidth = 1f
                    )
                    drawLine(
                        color = spikeColor,
                        start = Offset(relX, relY - spikeLength),
                        end = Offset(relX, relY + spikeLength),
                        strokeWidth = 1f
                    )
                }
            }
        }

        // 3. Contents overlaid (Left logo/text, Right links)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left Side: Circle Logo + Stacked Text
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Crop fills the 42 dp square before the circle clip, so the round border encloses
                // the image with no empty corners.
                Image(
                    painter = painterResource(id = R.drawable.app_logo),
                    contentDescription = "ZENKAI Logo",
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .border(1.dp, Color(0x90FF1E27), CircleShape),
                    contentScale = ContentScale.Crop
                )

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title and badge share zenkaiFontFamily, and only the title's size,
                    // weight and letter spacing set it apart.
                    Text(
                        text = "ZENKAI",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = zenkaiFontFamily,
                        letterSpacing = 2.5.sp
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Clip and background precede the border and padding, so the fill and outline
                    // both follow ottPillShape and the padding sits inside the outline.
                    Row(
                        modifier = Modifier
                            .clip(ottPillShape)
                            .background(Color(0x30FF1E27))
                            .border(0.6.dp, Color(0x60FF1E27), ottPillShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A null contentDescription leaves this decorative star out of
                        // accessibility, so only the label beside it is announced.
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(9.dp),
                            tint = Color(0xFFFF4D55)
                        )
                        Spacer(modifier = androidx.compose.ui.Modifier.size(3.dp))
                        Text(
                            text = "OFFICIAL COMMUNITY",
                            color = Color(0xFFF0F3FA),
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = zenkaiFontFamily,
                            letterSpacing = 0.8.sp
                        )
                    }
                }
            }

            // Right Side: Social buttons
            ZenkaiCommunityRow(
                telegramUrl = telegramUrl,
                discordUrl = discordUrl
            )
        }
    }
}
