package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.data.novel.NovelPageStyle
import com.ixnonex.aniverse.data.novel.NovelReaderTheme
import kotlin.math.max

// Draws the page texture for each paper style (plain, lined, cracked, deckled) onto a full-size canvas.
@Composable
fun NovelPaperBackground(
    pageStyle: NovelPageStyle,
    theme: NovelReaderTheme,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        when (pageStyle) {
            // The radius is 0.75 × the longer side, so on a 400×800 canvas it is 600. The corners,
            // about 447 from the centre, never reach the full 0.04 edge alpha.
            NovelPageStyle.PLAIN -> {
                // PAGE 1 — ULTRA CLEAN WHITE: just a soft elegant vignette
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.04f)
                        ),
                        center = Offset(w * 0.5f, h * 0.5f),
                        radius = max(w, h) * 0.75f
                    ),
                    size = size
                )
            }

            NovelPageStyle.LINED -> {
                // PAGE 2 — PREMIUM NOTEBOOK PAPER with red margin + punch holes
                val lineSpacing = 34.dp.toPx()
                var y = 85.dp.toPx()
                
                // Draw horizontal lines in theme color
                val lineCol = theme.lineOrCrackColor.copy(alpha = 0.42f)
                // Lines start 85dp down and stop once y reaches 40dp above the bottom. For h =
                // 800dp that gives rows at 85, 119 … 731dp (20 lines), because the next row,
                // 765dp, is not below 760dp. A canvas shorter than 125dp gets no lines at all.
                while (y < h - 40.dp.toPx()) {
                    drawLine(
                        color = lineCol,
                        start = Offset(16.dp.toPx(), y),
                        end = Offset(w - 16.dp.toPx(), y),
                        strokeWidth = 1.dp.toPx()
                    )
                    y += lineSpacing
                }
                
                // PREMIUM RED/PINK MARGIN LINE!
                val marginX = 46.dp.toPx()
                // Only LINED_NOTEBOOK gets the fixed red margin; every other theme uses its own
                // accent colour at 0.38 alpha.
                drawLine(
                    color = if (theme == NovelReaderTheme.LINED_NOTEBOOK) Color(0x66E53935) else theme.accentColor.copy(alpha = 0.38f),
                    start = Offset(marginX, 0f),
                    end = Offset(marginX, h),
                    strokeWidth = 1.5.dp.toPx()
                )
                
                // Draw punch holes in beautiful shadows
                val holeX = 14.dp.toPx()
                val holeRadius = 4.5.dp.toPx()
                val holeColor = Color.Black.copy(alpha = 0.12f)
                val holeShadow = Color.Black.copy(alpha = 0.22f)
                
                // Holes are drawn after the rules, so they cover the line ends. A hole spans 9.5
                // to 18.5dp across, and the lines begin at 16dp. Factors are fractions of the
                // height; h = 800 puts holes at 96, 400 and 704.
                listOf(0.12f, 0.50f, 0.88f).forEach { horizontalFactor ->
                    val cy = h * horizontalFactor
                    // Draw hole outer shadow
                    drawCircle(
                        color = holeShadow,
                        radius = holeRadius,
                        center = Offset(holeX, cy)
                    )
                    // Draw inner dark hole
                    drawCircle(
                        color = holeColor,
                        radius = holeRadius - 1.dp.toPx(),
                        center = Offset(holeX, cy)
                    )
                }
            }

            NovelPageStyle.CRACKED -> {
                // PAGE 3 — ELEGANT VICTORIAN CREASED SLIP
                val crackColor = theme.lineOrCrackColor.copy(alpha = 0.55f)
                
                // Draw soft subtle radial glowing vignette
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x332B1808)
                        ),
                        center = Offset(w * 0.5f, h * 0.5f),
                        radius = max(w, h) * 0.72f
                    ),
                    size = size
                )
                
                // Multi-branched fractured custom crack paths
                val path1 = Path().apply {
                    // Every crack point is a fraction of w and h, so the pattern stretches with
                    // the canvas aspect ratio instead of keeping a fixed shape.
                    moveTo(w * 0.96f, h * 0.0f)
                    lineTo(w * 0.90f, h * 0.05f)
                    lineTo(w * 0.84f, h * 0.09f)
                    lineTo(w * 0.87f, h * 0.14f)
                    lineTo(w * 0.81f, h * 0.20f)
                    lineTo(w * 0.85f, h * 0.26f)
                }
                // Unlike the dp sizes elsewhere, this stroke width is in raw pixels, so it looks
                // thinner on denser screens.
                drawPath(path = path1, color = crackColor, style = Stroke(width = 1.3f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Branching minor cracks of Page 3
                val path1_branch = Path().apply {
                    // Each moveTo starts a new subpath at a vertex of path1, so the branches meet
                    // the main crack without a joining stroke.
                    moveTo(w * 0.90f, h * 0.05f)
                    lineTo(w * 0.98f, h * 0.08f)
                    moveTo(w * 0.84f, h * 0.09f)
                    lineTo(w * 0.76f, h * 0.11f)
                    lineTo(w * 0.73f, h * 0.15f)
                }
                drawPath(path = path1_branch, color = crackColor.copy(alpha = 0.38f), style = Stroke(width = 0.9f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Crack path bottom left
                val path2 = Path().apply {
                    moveTo(w * 0.0f, h * 0.86f)
                    lineTo(w * 0.08f, h * 0.83f)
                    lineTo(w * 0.14f, h * 0.87f)
                    lineTo(w * 0.22f, h * 0.82f)
                    lineTo(w * 0.29f, h * 0.85f)
                }
                drawPath(path = path2, color = crackColor, style = Stroke(width = 1.3f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Branching of bottom left path
                val path2_branch = Path().apply {
                    // These branches begin at vertices of path2, (0.14, 0.87) and (0.22, 0.82), so
                    // they grow out of that crack.
                    moveTo(w * 0.14f, h * 0.87f)
                    lineTo(w * 0.18f, h * 0.94f)
                    moveTo(w * 0.22f, h * 0.82f)
                    lineTo(w * 0.25f, h * 0.76f)
                }
                drawPath(path = path2_branch, color = crackColor.copy(alpha = 0.38f), style = Stroke(width = 0.9f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Left vertical subtle fractured branch
                val path3 = Path().apply {
                    moveTo(w * 0.06f, h * 0.0f)
                    lineTo(w * 0.09f, h * 0.06f)
                    lineTo(w * 0.05f, h * 0.12f)
                    lineTo(w * 0.11f, h * 0.17f)
                }
                drawPath(path = path3, color = crackColor.copy(alpha = 0.45f), style = Stroke(width = 1.1f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                
                // Right edge subtle tear mark
                val path4 = Path().apply {
                    moveTo(w * 1.0f, h * 0.91f)
                    lineTo(w * 0.91f, h * 0.89f)
                    lineTo(w * 0.85f, h * 0.93f)
                    lineTo(w * 0.77f, h * 0.89f)
                }
                drawPath(path = path4, color = crackColor.copy(alpha = 0.45f), style = Stroke(width = 1.1f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
            }

            // Both shadow rects cover the whole canvas, but the horizontal gradients clamp to
            // their end colour outside startX..endX. Only the 36dp left strip and the 16dp right
            // strip are actually darkened.
            NovelPageStyle.DECKLED -> {
                // PAGE 4 — ROYAL CREAM LUXURY: decorative elegant rules and frames
                
                // 1. Beautiful subtle binding shadow on Left side
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.22f),
                            Color.Black.copy(alpha = 0.07f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 36.dp.toPx()
                    ),
                    size = size
                )
                
                // 2. Spine slight shadow on Right side
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.08f)
                        ),
                        startX = w - 16.dp.toPx(),
                        endX = w
                    ),
                    size = size
                )
                
                // 3. Inner guide rule frames in the theme's line color
                val margin1 = 10.dp.toPx()
                // The 4dp gap between margin1 and margin2 sets the spacing between the two frame
                // rules.
                val margin2 = 14.dp.toPx()
                val frameColor = theme.lineOrCrackColor.copy(alpha = 0.45f)
                
                // Outer standard rule
                drawRect(
                    color = frameColor,
                    topLeft = Offset(margin1, margin1),
                    size = Size(w - margin1 * 2f, h - margin1 * 2f),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Inner dual decorative frame rule
                drawRect(
                    color = frameColor.copy(alpha = 0.30f),
                    topLeft = Offset(margin2, margin2),
                    size = Size(w - margin2 * 2f, h - margin2 * 2f),
                    style = Stroke(width = 0.75.dp.toPx())
                )
                
                // Gorgeous symmetric corner dots in rich accent colors
                val cornerDotRadius = 2.dp.toPx()
                // The 12dp inset sits between the 10dp and 14dp rules. Each 2dp dot therefore
                // spans 10 to 14dp and touches both frames at every corner.
                val cornerInset = 12.dp.toPx()
                val cornerOffsets = listOf(
                    Offset(cornerInset, cornerInset),
                    Offset(w - cornerInset, cornerInset),
                    Offset(cornerInset, h - cornerInset),
                    Offset(w - cornerInset, h - cornerInset)
                )
                cornerOffsets.forEach { corner ->
                    drawCircle(
                        color = theme.accentColor.copy(alpha = 0.4f),
                        radius = cornerDotRadius,
                        center = corner
                    )
                }
            }
        }
    }
}
