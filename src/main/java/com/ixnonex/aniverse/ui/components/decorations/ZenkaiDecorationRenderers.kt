/*
 * Draws the profile decorations as Compose UI: a Canvas-painted circular avatar frame built from
 * an AvatarFrameTheme, a circular avatar with a catalog image laid over it, text with an animated
 * effect, a rarity badge, a nameplate container and a banner. Decoration ids are resolved through
 * ZenkaiDecorationCatalog.findById inside remember, so the lookup runs again only when the id
 * changes. Every animation comes from rememberInfiniteTransition: a float sweeps a fixed range on
 * a linear tween, and each recomposition maps its current value to offsets, scales, alpha values,
 * blur radii or gradient endpoints. Content lambdas are composed before the decoration layers in
 * the same Box, so frames and overlays paint on top of the avatar.
 */
package com.ixnonex.aniverse.ui.components.decorations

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.decorations.AvatarFrameTheme
import com.ixnonex.aniverse.data.decorations.DecorationRarity
import com.ixnonex.aniverse.data.decorations.TextEffectStyle
import com.ixnonex.aniverse.data.decorations.ZenkaiDecorationCatalog
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * getAvatarDecorationUrl joins this prefix directly to a file name and adds no separator, so the
 * trailing slash is what divides the two.
 */
const val AVATAR_DECORATIONS_BASE_URL =
    "https://decorations.example/avatar-decorations/"

/**
 * Circular avatar frame drawn on a Canvas: a pulsing outer glow, a gradient rim, an inner bevel,
 * rotating specular highlights and an optional crest emoji.
 */
@Composable
fun CircularAvatarFrameRenderer(
    theme: AvatarFrameTheme,
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // One transition drives both the glow pulse and the highlight rotation, and it runs for as
    // long as this composable stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "FramePulse")
    // Reverse mode runs from 0.35 up to 0.65 over 2.2 s and then back, so one full breath takes
    // 4.4 s. The glow layer also multiplies the value by 0.45, which gives an actual alpha between
    // about 0.16 and 0.29.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.65f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "GlowAlpha"
    )

    // Restart mode climbs from 0 to 360 over 14 s and then begins again at 0. The arcs use only
    // 0.15 of this value, so they advance 54 degrees per cycle.
    val specularRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(14000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "SpecularAngle"
    )

    val density = LocalDensity.current
    // The theme stores thickness as a plain dp number. It is converted to pixels once here because
    // the Canvas draw calls below work in pixels: at density 2, a thickness of 4 gives 8 px.
    val borderThicknessPx = with(density) { theme.borderThicknessDp.dp.toPx() }

    // Children stack in declaration order (glow canvas, clipped content, frame canvas, crest), so
    // each later layer paints over the earlier ones.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // 1. Outer glow, drawn beneath the content
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Pulling the radius in by half the thickness keeps a stroke centered on it inside the
            // bounds. For example, a 100 px canvas with an 8 px border gives radius 46, and the
            // rim then covers 42 to 50 px from the center.
            val radius = (this.size.minDimension / 2f) - (borderThicknessPx / 2f)
            val center = Offset(this.size.width / 2f, this.size.height / 2f)

            // This is a filled disc that reaches 1.5 thicknesses beyond the rim radius. With
            // radius 46 and an 8 px border it extends to 58 px, past the 50 px half-size, and
            // because Canvas does not clip its drawing, the glow spills around the box.
            drawCircle(
                color = theme.outerGlowColor.copy(alpha = glowAlpha * 0.45f),
                radius = radius + (borderThicknessPx * 1.5f),
                center = center
            )
        }

        // We use padding so the loaded pic doesn't cover the frame border
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(theme.borderThicknessDp.dp + 2.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Whatever shape the content has, it ends up circular because of the clip above. Its
            // size is the frame size minus twice the sum of the thickness and 2 dp.
            content()
        }

        // Frame layers drawn over the content
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This repeats the glow canvas geometry. Both canvases fill the same Box, so the
            // values match and the layers line up.
            val radius = (this.size.minDimension / 2f) - (borderThicknessPx / 2f)
            // The bevel is drawn before the rim and overlaps its inner edge. With radius 46 and an
            // 8 px border, the bevel stroke spans 40.8 to 44.8 px while the rim spans 42 to 50 px,
            // so only the 40.8 to 42 band of the bevel stays visible. Swapping the two calls would
            // paint the bevel over the rim.
            val center = Offset(this.size.width / 2f, this.size.height / 2f)

            // 2. Inner bevel ring for depth
            drawCircle(
                color = theme.innerBevelColor.copy(alpha = 0.85f),
                radius = radius - (borderThicknessPx * 0.4f),
                center = center,
                style = Stroke(width = borderThicknessPx * 0.5f)
            )

            // 3. Gradient sweep rim
            drawCircle(
                brush = Brush.sweepGradient(theme.rimColors, center),
                radius = radius,
                center = center,
                style = Stroke(width = borderThicknessPx)
            )

            // 4. Slowly rotating specular highlights
            drawArc(
                color = theme.specularHighlight.copy(alpha = 0.7f),
                startAngle = -120f + (specularRotation * 0.15f),
                sweepAngle = 70f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = borderThicknessPx * 0.65f, cap = StrokeCap.Round)
            )
            
            // This is a second arc, fainter and shorter than the first, starting 165 degrees after
            // it. Both arcs share the same rotation term, so they keep that spacing as they turn.
            // Their bounds are the square around the rim radius, which places the highlights on
            // the rim's centerline.
            drawArc(
                color = theme.specularHighlight.copy(alpha = 0.35f),
                startAngle = 45f + (specularRotation * 0.15f),
                sweepAngle = 40f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = borderThicknessPx * 0.45f, cap = StrokeCap.Round)
            )
        }

        // 5. Crest emoji sitting on the top edge
        val crest = theme.crestEmoji
        // A crest string that is empty or holds only whitespace skips the badge entirely.
        if (crest.isNotBlank()) {
            // The badge is aligned to the top center and lifted 6 dp above the frame, then clipped
            // and given a dark fill so the emoji stands out against the rim. Padding comes last,
            // so it applies inside the border.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-6).dp)
                    .clip(CircleShape)
                    .background(Color(0xFF0F1118))
                    .border(
                        width = 1.dp,
                        color = theme.accentColor.copy(alpha = 0.7f),
                        shape = CircleShape
                    )
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Font size scales with the frame and is clamped: 72 dp gives 11.52 sp, 48 dp
                // gives 7.68 raised to 10 sp, and 120 dp gives 19.2 lowered to 18 sp.
                Text(
                    text = crest,
                    fontSize = (size.value * 0.16f).coerceIn(10f, 18f).sp
                )
            }
        }
    }
}

/**
 * Builds the URL of an avatar decoration asset, encoding spaces in the file name.
 */
fun getAvatarDecorationUrl(fileName: String): String {
    // Only spaces are encoded, so a name like "gold ring.png" becomes "gold%20ring.png". All other
    // characters pass through unchanged.
    return "${AVATAR_DECORATIONS_BASE_URL}${fileName.replace(" ", "%20")}"
}

/**
 * Renders the avatar content clipped to a circle, with the catalog's avatar decoration
 * image layered over it.
 */
@Composable
fun AvatarDecorationRenderer(
    decorationId: String? = null,
    frameId: String? = null,
    size: Dp = 72.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Ids with the "cf_" prefix are not looked up in the catalog
    val decoItem = remember(decorationId) {
        // A null id also skips the lookup. Both cases leave decoItem null, which later suppresses
        // the overlay.
        if (decorationId != null && !decorationId.startsWith("cf_")) {
            // Whatever findById returns is cached until decorationId changes. Because decoItem is
            // read with safe calls below, a null result simply means no overlay is drawn.
            ZenkaiDecorationCatalog.findById(decorationId)
        } else {
            null
        }
    }

    // This box fixes the avatar at size, while the overlay below is allowed to grow beyond it.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // 1. Clip the content to a circle
        Box(
            modifier = Modifier.fillMaxSize().clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The content is composed before the overlay so that the decoration image paints on
            // top of it.
            content()
        }

        // The overlay appears only when an item was found and its asset file name is non-null and
        // not blank. wrapContentSize with unbounded = true lets the image ignore the box
        // constraints while staying centered, and requiredSize forces it to 1.34 times the avatar
        // size. At 72 dp it measures 96.48 dp, overhanging about 12.24 dp on every side.
        decoItem?.assetFileName?.takeIf { it.isNotBlank() }?.let { asset ->
            ApngDecorationImage(
                url = getAvatarDecorationUrl(asset),
                contentDescription = decoItem.name,
                modifier = Modifier
                    .wrapContentSize(Alignment.Center, unbounded = true)
                    .requiredSize(size * 1.34f)
            )
        }
    }
}

/**
 * Text renderer applying the animated effect of the given text effect decoration.
 */
@Composable
fun TextEffectRenderer(
    effectId: String?,
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 18.sp,
    fontWeight: FontWeight = FontWeight.Bold,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis
) {
    // The result is cached per effectId, and a null id never touches the catalog.
    val decoItem = remember(effectId) {
        effectId?.let { ZenkaiDecorationCatalog.findById(it) }
    }

    // The text theme is optional on catalog items, so a null id, an item that was not found and an
    // item without a text theme all take the plain branch.
    val themeTheme = decoItem?.textEffectTheme
    if (themeTheme == null) {
        // The fallback is white text with a soft dark drop shadow, using the same size, weight,
        // line limit and overflow that the effect branches use.
        Text(
            text = text,
            modifier = modifier,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = maxLines,
            overflow = overflow,
            style = TextStyle(
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.5f),
                    offset = Offset(1f, 2f),
                    blurRadius = 4f
                )
            )
        )
        // Returning here skips the transition below, so plain text runs no animation at all.
        return
    }

    // Each branch creates its own animated float on this shared transition. The label only names
    // the transition for animation inspection.
    val transition = rememberInfiniteTransition(label = "TextEffect_${themeTheme.effectStyle}")

    // Every branch animates with LinearEasing and times itself by themeTheme.animationDurationMs.
    // From MOLTEN onward, the branches use fixed colors and blur values instead of the theme's
    // primaryColors, glowColor and glowRadius.
    when (themeTheme.effectStyle) {
        TextEffectStyle.RGB_GLITCH -> {
            // The phase covers one full sine period, 0 to 2π, per cycle and then restarts, so sin
            // has no jump at the restart.
            val rgbPhase by transition.animateFloat(
                initialValue = 0f,
                targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "GlitchJitter"
            )
            // This splits the copies horizontally by up to 2.2 dp. At phase π/2 the cyan copy sits
            // 2.2 dp to the left and the red copy 2.2 dp to the right of the base text.
            val jitterX = (sin(rgbPhase) * 2.2f).dp
            // Taking sin at three times the phase gives three flickers per cycle. The alpha of the
            // colored copies therefore ranges from 0.75 × 0.7 to 0.75 × 1.0, that is 0.525 to
            // 0.75.
            val flicker = (0.85f + (sin(rgbPhase * 3f) * 0.15f))
            
            // The two colored copies are composed first, so the white base text, composed last,
            // paints over their overlap and only their shifted edges show.
            Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
                // Cyan channel
                Text(text = text, modifier = Modifier.offset(x = -jitterX), color = Color(0xFF00F0FF).copy(alpha = 0.75f * flicker), fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow)
                // Red channel
                Text(text = text, modifier = Modifier.offset(x = jitterX), color = Color(0xFFFF0055).copy(alpha = 0.75f * flicker), fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow)
                // Base Channel
                Text(text = text, color = Color.White, fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow, style = TextStyle(
                    shadow = Shadow(color = themeTheme.glowColor.copy(alpha = 0.8f), blurRadius = themeTheme.glowRadius)
                ))
            }
        }

        TextEffectStyle.SHIMMER -> {
            // Progress runs from -0.5 to 1.5 and then restarts, so the band begins before the
            // visible range and ends after it.
            val shiftOffset by transition.animateFloat(
                initialValue = -0.5f,
                targetValue = 1.5f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "ShimmerProgress"
            )
            // This maps progress to a pixel x: -0.5 gives -550, 0 gives -250, and 1.5 gives 650.
            val shimmerX = shiftOffset * 600f - 250f
            // The gradient spans 250 px across and 60 px down from shimmerX. Outside that span,
            // the default clamp tiling extends the end colors, so the sweep reads as a moving
            // band.
            val brush = Brush.linearGradient(
                colors = themeTheme.primaryColors,
                start = Offset(shimmerX, 0f),
                end = Offset(shimmerX + 250f, 60f)
            )
            // Putting the brush on TextStyle paints the glyphs themselves, which is why no color
            // argument is passed.
            Text(text = text, modifier = modifier, fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow, style = TextStyle(
                brush = brush,
                shadow = Shadow(color = themeTheme.glowColor.copy(alpha = 0.6f), blurRadius = themeTheme.glowRadius)
            ))
        }

        TextEffectStyle.BOUNCE -> {
            // Each cycle covers one full sine period, and abs below folds it into two hops per
            // cycle.
            val bP by transition.animateFloat(
                initialValue = 0f,
                targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "BouncePhase"
            )
            // The offset moves between 0 and -8, where negative means upward. It reaches -8 when
            // sin is ±1 and returns to rest when sin is 0.
            val bounceOffset = -abs(sin(bP).toFloat()) * 8f
            // The stretch grows with height: at an offset of -8 the text is scaled 1.28 wide and
            // 0.68 tall, and at rest both scales are 1.
            val scaleX = 1.0f + (abs(bounceOffset) * 0.035f)
            val scaleY = 1.0f - (abs(bounceOffset) * 0.040f)
            
            // With no start or end given, the gradient runs diagonally across the text's whole
            // bounds.
            val brush = Brush.linearGradient(colors = themeTheme.primaryColors)
            // The shadow offset grows as the text rises, from 4 px at rest to 12 px at the peak.
            Text(
                text = text,
                modifier = modifier.graphicsLayer {
                    // The layer scope supplies density, which turns the dp-scale offset into
                    // pixels: an offset of -8 at density 2.5 lifts the text 20 px.
                    translationY = bounceOffset * density
                    this.scaleX = scaleX
                    this.scaleY = scaleY
                },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = themeTheme.glowColor.copy(alpha = 0.85f), offset = Offset(0f, abs(bounceOffset) + 4f), blurRadius = themeTheme.glowRadius)
                )
            )
        }

        TextEffectStyle.PULSE -> {
            // Reverse mode combined with half the duration makes one grow-and-shrink cycle last
            // the full animationDurationMs, with the scale moving between 0.97 and 1.05.
            val pP by transition.animateFloat(
                initialValue = 0.97f,
                targetValue = 1.05f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs / 2, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
                label = "PulseScale"
            )
            val brush = Brush.linearGradient(colors = themeTheme.primaryColors)
            // The glow alpha follows the scale: (0.97 - 0.95) × 7 = 0.14 at its smallest and (1.05
            // - 0.95) × 7 = 0.7 at its largest. The blur radius is scaled by the same factor.
            Text(
                text = text,
                modifier = modifier.graphicsLayer { scaleX = pP; scaleY = pP },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = themeTheme.glowColor.copy(alpha = (pP - 0.95f) * 7f), blurRadius = themeTheme.glowRadius * pP)
                )
            )
        }

        TextEffectStyle.HEARTBEAT -> {
            // Double bump per cycle
            val timePhase by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "HeartbeatProgress"
            )
            // Two sine half-waves form the beats. The first spans 0 to 0.12 and peaks at 0.06 with
            // a scale of 1.14; the second spans 0.18 to 0.32 and peaks at 0.25 with 1.18. The rest
            // of the cycle stays at a scale of 1.
            val scale = when {
                timePhase in 0f..0.12f -> 1f + (sin((timePhase / 0.12f) * PI).toFloat() * 0.14f)
                timePhase in 0.18f..0.32f -> 1f + (sin(((timePhase - 0.18f) / 0.14f) * PI).toFloat() * 0.18f)
                else -> 1f
            }
            // The glow switches between two levels instead of fading. For example, at phase 0.06
            // the scale is above 1.02 and alpha is 0.95, while at phase 0.5 it is 0.45.
            val alpha = if (scale > 1.02f) 0.95f else 0.45f
            
            val brush = Brush.linearGradient(colors = themeTheme.primaryColors)
            Text(
                text = text,
                modifier = modifier.graphicsLayer { scaleX = scale; scaleY = scale },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = themeTheme.glowColor.copy(alpha = alpha), blurRadius = themeTheme.glowRadius * scale)
                )
            )
        }

        TextEffectStyle.FLICKER -> {
            // Neon tube that dims at fixed points of the cycle
            val fp by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "FlickerPhase"
            )
            // These are four short dips in an otherwise nearly full alpha. The ranges are
            // inclusive, so at 0.22 the alpha is 0.45, and at 0.26, which falls in no range, it is
            // 0.98.
            val alpha = when {
                fp in 0.20f..0.24f -> 0.45f
                fp in 0.28f..0.30f -> 0.7f
                fp in 0.72f..0.76f -> 0.50f
                fp in 0.82f..0.85f -> 0.65f
                else -> 0.98f
            }
            val brush = Brush.linearGradient(colors = themeTheme.primaryColors)
            // The alpha applies to the whole layer, so it multiplies with the shadow's own alpha.
            // At 0.45, both the glyphs and the glow (drawn at 0.36) fade through the layer.
            Text(
                text = text,
                modifier = modifier.graphicsLayer { this.alpha = alpha },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = themeTheme.glowColor.copy(alpha = alpha * 0.8f), blurRadius = themeTheme.glowRadius)
                )
            )
        }

        TextEffectStyle.THUNDERSTORM -> {
            // White lightning flashes at fixed points of the cycle
            val fp by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "ThunderPhase"
            )
            // There are three flash windows per cycle. With a 2000 ms cycle, the first window
            // lasts about 80 ms.
            val isFlashing = (fp in 0.12f..0.16f) || (fp in 0.19f..0.22f) || (fp in 0.85f..0.88f)
            // During a flash, the palette becomes a white and yellow gradient and the glow turns
            // white with double the blur. Outside the windows, the theme colors return.
            val brushColors = if (isFlashing) {
                listOf(Color.White, Color(0xFFFDE047), Color.White)
            } else {
                themeTheme.primaryColors
            }
            val brush = Brush.linearGradient(colors = brushColors)
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = if(isFlashing) Color.White else themeTheme.glowColor, blurRadius = if (isFlashing) themeTheme.glowRadius * 2f else themeTheme.glowRadius)
                )
            )
        }

        TextEffectStyle.MOLTEN -> {
            val flowProg by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "MoltenProgress"
            )
            // This gives three bobs per cycle, each up to ±1.5 dp.
            val lavaY = (sin(flowProg * 6.28318f * 3f) * 1.5f).dp // Intense bobbing lava rocks
            // The blur pulses twice per cycle, between 6 and 22.
            val pulseShadow = 14f + (sin(flowProg * 6.28318f * 2f) * 8f)
            // The gradient window slides 300 px to the right over a cycle, staying 180 px wide and
            // tilted 60 px down.
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFDC2626), Color(0xFFEA580C), Color(0xFFF59E0B), Color(0xFFFEF08A), Color(0xFFEA580C), Color(0xFFDC2626)
                ),
                start = Offset(flowProg * 300f, 0f),
                end = Offset(flowProg * 300f + 180f, 60f)
            )
            // Only half of lavaY's raw number reaches the layer, with no density conversion, so
            // the text shifts by at most ±0.75 px.
            Text(
                text = text,
                modifier = modifier.graphicsLayer { translationY = lavaY.value * 0.5f },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFFF4500).copy(alpha = 0.9f), blurRadius = pulseShadow.toFloat())
                )
            )
        }

        TextEffectStyle.FROSTBITE -> {
            val frostProg by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "FrostProgress"
            )
            // The start x moves from -100 to 300 over a cycle, and the 160 px band tilts 40 px
            // down.
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF0284C7), Color(0xFF38BDF8), Color.White, Color(0xFF06B6D4), Color(0xFF0284C7)
                ),
                start = Offset(frostProg * 400f - 100f, 0f),
                end = Offset(frostProg * 400f - 100f + 160f, 40f)
            )
            // The blur breathes once per cycle, between 6 and 18.
            val pulseShadow = 12f + sin(frostProg * 6.28318f) * 6f
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFF38BDF8).copy(alpha = 0.85f), blurRadius = pulseShadow)
                )
            )
        }
        
        TextEffectStyle.NEON_PRISM -> {
            val neonProg by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "PrismProgress"
            )
            // The band start slides from 0 to 500 px over a cycle and stays 220 px wide. Its first
            // and last stops share the same color.
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFF007F), Color(0xFF7928CA), Color(0xFF0070F3), Color(0xFF00DFD8), Color(0xFFFF007F)
                ),
                start = Offset(neonProg * 500f, 0f),
                end = Offset(neonProg * 500f + 220f, 50f)
            )
            // The glow is fixed at a blur of 18, so only the gradient moves.
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFFF007F).copy(alpha = 0.85f), blurRadius = 18f)
                )
            )
        }

        TextEffectStyle.FLOW -> {
            val flowP by transition.animateFloat(
                initialValue = 0f, targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "FlowProgress"
            )
            // Using sin and cos of the same phase moves the band start around an ellipse 180 px
            // wide and 30 px tall, bringing it back to its starting point each cycle.
            val shiftX = sin(flowP) * 180f
            val shiftY = cos(flowP) * 30f
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF0D9488), Color(0xFF14B8A6), Color(0xFF5EEAD4), Color(0xFF06B6D4), Color(0xFF0D9488)
                ),
                start = Offset(shiftX, shiftY),
                end = Offset(shiftX + 250f, shiftY + 60f)
            )
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFF14B8A6).copy(alpha = 0.8f), blurRadius = 14f)
                )
            )
        }

        TextEffectStyle.PHANTOM -> {
            val haunt by transition.animateFloat(
                initialValue = 0f, targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "PhantomProgress"
            )
            // The text floats vertically by ±3, completing one period per cycle.
            val yFloat = sin(haunt) * 3.0f
            // This cosine runs at half speed, so x goes from 2 to -2 during one cycle.
            val xFloat = cos(haunt * 0.5f) * 2.0f
            // The alpha swings between 0.45 and 0.95 twice per cycle. It tints every gradient stop
            // and, multiplied by 0.9, the shadow.
            val alpha = 0.7f + (sin(haunt * 2f) * 0.25f)
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF8B5CF6).copy(alpha = alpha), Color(0xFFC084FC).copy(alpha = alpha), Color(0xFFDDD6FE).copy(alpha = alpha)
                )
            )
            Text(
                text = text,
                modifier = modifier.graphicsLayer {
                    // Both floats are multiplied by the layer density, so they act as dp-scale
                    // distances.
                    translationY = yFloat * density
                    translationX = xFloat * density
                },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFA855F7).copy(alpha = alpha * 0.9f), blurRadius = 16f)
                )
            )
        }

        TextEffectStyle.ELECTRIC -> {
            val elP by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "ElectricPhase"
            )
            // There are three jitter windows per cycle. Outside them, the text sits still in its
            // calmer blue palette with a 12 px glow.
            val isFlashing = (elP in 0.15f..0.22f) || (elP in 0.58f..0.65f) || (elP in 0.88f..0.94f)
            // Inside a window, elP × 100 modulo 4 minus 2 sweeps from -2 toward 2 and wraps
            // around. For example, 0.175 gives -0.5 and 0.185 gives 0.5, and the layer then scales
            // the result by density.
            val displacement = if (isFlashing) (elP * 100f % 4f -2f) else 0f
            val brushColors = if (isFlashing) {
                listOf(Color.White, Color(0xFF38BDF8), Color.White)
            } else {
                listOf(Color(0xFF0284C7), Color(0xFF38BDF8), Color(0xFF67E8F9))
            }
            val brush = Brush.linearGradient(colors = brushColors)
            Text(
                text = text,
                modifier = modifier.graphicsLayer { translationX = displacement * density },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = if (isFlashing) Color(0xFF38BDF8) else Color(0xFF0284C7), blurRadius = if (isFlashing) 22f else 12f)
                )
            )
        }

        TextEffectStyle.STARFALL -> {
            val scrollP by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "StarfallProgress"
            )
            // Both coordinates run from -100 to 350 together, moving the gradient diagonally.
            val shiftX = -100f + scrollP * 450f
            val shiftY = -100f + scrollP * 450f
            // The offsets halve y, so over one cycle the band travels 450 px right and 225 px
            // down.
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFD97706), Color(0xFFFBBF24), Color(0xFFFEF3C7), Color.White, Color(0xFFFBBF24), Color(0xFFD97706)
                ),
                start = Offset(shiftX, shiftY * 0.5f),
                end = Offset(shiftX + 160f, shiftY * 0.5f + 50f)
            )
            // The blur twinkles three times per cycle, between 6 and 18.
            val shadowBlur = 12f + sin(scrollP * 6.28318f * 3f) * 6f
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFFBBF24).copy(alpha = 0.85f), blurRadius = shadowBlur)
                )
            )
        }

        TextEffectStyle.AURORA -> {
            val aP by transition.animateFloat(
                initialValue = 0f, targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "AuroraProgress"
            )
            // x swings ±200 once per cycle, and y below swings ±35 at 1.5 times that rate, so the
            // band traces a Lissajous-like path while its 300 × 80 px window keeps its size.
            val shiftX = sin(aP) * 200f
            val shiftY = cos(aP * 1.5f) * 35f
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF10B981), Color(0xFF06B6D4), Color(0xFF8B5CF6), Color(0xFF10B981)
                ),
                start = Offset(shiftX, shiftY),
                end = Offset(shiftX + 300f, shiftY + 80f)
            )
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFF10B981).copy(alpha = 0.85f), blurRadius = 18f)
                )
            )
        }

        TextEffectStyle.SUPERNOVA -> {
            val nP by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "SupernovaProgress"
            )
            // This is half a sine per cycle: the scale rises from 1.0 to 1.08 at nP 0.5 and is
            // back to 1.0 at the restart, so the swell has no jump.
            val pulseScaling = 1.0f + sin(nP * 3.14159f) * 0.08f
            val shiftX = nP * 350f
            // The band starts at 0 and slides 350 px to the right. The shadow blur follows the
            // scale, moving from 14 to about 15.1.
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFF43F5E), Color(0xFFFB923C), Color(0xFFFEF08A), Color(0xFFFFFFFF), Color(0xFFFB923C), Color(0xFFF43F5E)
                ),
                start = Offset(shiftX, 0f),
                end = Offset(shiftX + 200f, 60f)
            )
            Text(
                text = text,
                modifier = modifier.graphicsLayer {
                    scaleX = pulseScaling
                    scaleY = pulseScaling
                },
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFF43F5E).copy(alpha = 0.9f), blurRadius = pulseScaling * 14f)
                )
            )
        }

        TextEffectStyle.ECLIPSE -> {
            val ecP by transition.animateFloat(
                initialValue = 0f, targetValue = 6.28318f,
                animationSpec = infiniteRepeatable(animation = tween(themeTheme.animationDurationMs, easing = LinearEasing), repeatMode = RepeatMode.Restart),
                label = "EclipseProgress"
            )
            // The blur ranges from 6 to 22 with two pulses per cycle. This is the only animated
            // part, because the gradient has no moving endpoints.
            val moonShadowBlur = 14f + sin(ecP * 2f) * 8f
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF1E293B), Color(0xFF0F172A), Color(0xFFF59E0B), Color(0xFF0F172A), Color(0xFF1E293B)
                )
            )
            Text(
                text = text,
                modifier = modifier,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = maxLines,
                overflow = overflow,
                style = TextStyle(
                    brush = brush,
                    shadow = Shadow(color = Color(0xFFF59E0B).copy(alpha = 0.95f), blurRadius = moonShadowBlur)
                )
            )
        }
    }
}

/**
 * Nameplate container; currently lays out the content in a plain Box.
 */
@Composable
fun NameplateRenderer(
    nameplateId: String?,
    customEmoji: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Only the caller's modifier and the content shape this box, with the content placed at the
    // top start.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Small pill showing a colored dot and the rarity label in upper case.
 */
@Composable
fun RarityBadge(
    rarity: DecorationRarity,
    modifier: Modifier = Modifier
) {
    // Clip comes before background, and the same rounded shape is passed to border, so the fill
    // and the outline share the 6 dp corners. Padding is applied last, so it sits inside them.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(rarity.color.copy(alpha = 0.16f))
            .border(0.5.dp, rarity.color.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 5 dp dot in the full rarity color, placed next to a label tinted the same color.
        Box(
            modifier = Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(rarity.color)
        )
        // Turning off softWrap and limiting to one line keeps the pill to a single row. The label
        // is upper-cased only for display.
        Text(
            text = rarity.label.uppercase(),
            modifier = Modifier.padding(start = 4.dp),
            color = rarity.color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Profile banner: a dark vertical gradient, covered by the custom banner image when one is set.
 */
@Composable
fun ProfileBannerRenderer(
    customBannerUrl: String? = null,
    modifier: Modifier = Modifier,
    bannerThemeId: String? = null
) {

    // The gradient is the box's own background, so it shows when no image is set and stays
    // underneath the image when one is.
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                colors = listOf(Color(0xFF1E2330), Color(0xFF10131B))
            )
        ),
        contentAlignment = Alignment.TopStart
    ) {

        // Null, empty and whitespace-only URLs all skip the image.
        if (!customBannerUrl.isNullOrBlank()) {
            // Crop fills the whole banner area while keeping the aspect ratio, cutting off
            // whatever overflows.
            AsyncImage(
                model = customBannerUrl,
                contentDescription = "Profile Banner",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
