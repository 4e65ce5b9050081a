/*
 * Draws a label that stays still most of the time and, at random intervals, flickers in a
 * colour-split glitch. During a glitch, red and cyan copies of the text jitter behind it, a few
 * characters may be swapped for symbols, and a thin cyan line may cross it. A coroutine tied to
 * the text makes every change by writing remembered state values, and each write recomposes the
 * Box that stacks the layers. The loop restarts whenever the text changes.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.ui.theme.zenkaiFontFamily

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import kotlin.random.Random

private val GLITCH_GLYPHS = charArrayOf('X', 'Z', '/', '<', '>', '_', '-', '1', '0', '#', '%', '!')

/**
 * Returns a copy of the text with one or two random positions overwritten by glitch symbols.
 * Spaces are left alone, so picking a space wastes that attempt, and both attempts can land on one
 * index.
 */
private fun glitchCharacters(original: String): String {
    val chars = original.toCharArray()
    // Guards the empty string, since Random.nextInt(0) would throw.
    if (chars.isEmpty()) {
        return original
    }
    // The upper bound is exclusive, so this runs once or twice.
    repeat(Random.nextInt(1, 3)) {
        val index = Random.nextInt(chars.size)
        if (chars[index] == ' ') {
            return@repeat
        }
        chars[index] = GLITCH_GLYPHS[Random.nextInt(GLITCH_GLYPHS.size)]
    }
    return String(chars)
}

@Composable
fun ZenkaiGlitchText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 11.sp,
    letterSpacing: TextUnit = 2.4.sp,
    fontFamily: FontFamily = zenkaiFontFamily,
    baseColor: Color = Color(0xFFCAD0E0),
) {
    // All glitch state lives here and is written only by the effect below; the layout just reads
    // it.
    var isGlitching by remember { mutableStateOf(false) }
    var displayText by remember { mutableStateOf(text) }
    var offsetXRed by remember { mutableFloatStateOf(0f) }
    var offsetYRed by remember { mutableFloatStateOf(0f) }
    var offsetXCyan by remember { mutableFloatStateOf(0f) }
    var offsetYCyan by remember { mutableFloatStateOf(0f) }
    var glitchAlpha by remember { mutableFloatStateOf(0f) }
    var showScanline by remember { mutableStateOf(false) }
    var scanlineOffset by remember { mutableFloatStateOf(0f) }

    // Idle for a random pause, then play a short burst of red/cyan split frames.
    LaunchedEffect(text) {
        while (isActive) {
            // Resetting at the top of each cycle also clears any frame left over when a new text
            // cancels the effect mid-burst.
            isGlitching = false
            displayText = text
            glitchAlpha = 0f
            showScanline = false
            delay(Random.nextLong(1800L, 2800L))

            // Runs four to six frames, each held 55 to 94 ms. Cyan roughly mirrors red: red x = 4
            // gives cyan x = -3.4 plus a jitter of -2..2, so between -5.4 and -1.4 dp.
            repeat(Random.nextInt(4, 7)) {
                isGlitching = true
                // Alpha falls in 0.55 to 0.9, and the red and cyan layers scale it further by 0.8
                // and 0.7.
                glitchAlpha = 0.55f + Random.nextFloat() * 0.35f
                offsetXRed = Random.nextInt(-4, 5).toFloat()
                offsetYRed = Random.nextInt(-1, 2).toFloat()
                offsetXCyan = -offsetXRed * 0.85f + Random.nextInt(-2, 3)
                offsetYCyan = -offsetYRed
                showScanline = Random.nextFloat() < 0.55f
                scanlineOffset = Random.nextInt(-7, 8).toFloat()
                // About 40% of frames scramble characters; the rest keep the real text readable.
                displayText = if (Random.nextFloat() < 0.4f) glitchCharacters(text) else text
                delay(Random.nextLong(55L, 95L))
            }

            // Half the cycles end with a fixed aftershock after a 70 ms gap: a 3 dp split with no
            // scanline and no scrambled characters.
            if (Random.nextFloat() < 0.5f) {
                delay(70L)
                isGlitching = true
                glitchAlpha = 0.5f
                offsetXRed = 3f
                offsetYRed = 0f
                offsetXCyan = -2.5f
                offsetYCyan = 0f
                displayText = text
                showScanline = false
                delay(50L)
            }

            isGlitching = false
            displayText = text
            glitchAlpha = 0f
            showScanline = false
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first, so the coloured copies sit beneath the base text in the Box's stacking
        // order.
        if (isGlitching) {
            Text(
                text = displayText,
                modifier = Modifier.offset(x = offsetXRed.dp, y = offsetYRed.dp),
                color = Color(0xFFFF1E27).copy(alpha = glitchAlpha * 0.8f),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
            )
            Text(
                text = displayText,
                modifier = Modifier.offset(x = offsetXCyan.dp, y = offsetYCyan.dp),
                color = Color(0xFF00E5FF).copy(alpha = glitchAlpha * 0.7f),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
            )
        }
        // Always shown, and it carries scrambled characters too, because it reads displayText.
        Text(
            text = displayText,
            color = baseColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
        )
        // Placed last so the line draws over the text, up to 7 dp above or below centre.
        if (isGlitching && showScanline) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(1.dp)
                    .offset(y = scanlineOffset.dp)
                    .background(Color(0x9000E5FF))
            )
        }
    }
}
