/*
 * Hosts the text-shaped video view in Compose and adds a row of link badges. ZenkaiVideoMaskText
 * turns Compose units into pixels and an ARGB int, loads the font with a bold fallback, and builds
 * a VideoMaskFrameLayout through AndroidView. ZenkaiCommunityRow places two ZenkaiSocialBadge
 * pills side by side, and each pill opens its URL with an ACTION_VIEW intent when tapped.
 */
package com.ixnonex.aniverse.ui.components

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.ui.theme.zenkaiFontFamily

/**
 * letterSpacingRatio is in ems, so the default 0.12 adds 12% of the font size between letters.
 */
@Composable
fun ZenkaiVideoMaskText(
    modifier: Modifier = Modifier,
    text: String = "ZENKAI",
    fontSize: TextUnit = 56.sp,
    letterSpacingRatio: Float = 0.12f,
    strokeColor: Color = Color(0xC0FFFFFF),
    strokeWidthDp: Dp = 1.5.dp,
    videoRes: Int = R.raw.zenkai_bg,
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // The conversion uses the current density and font scale, so 56.sp at density 2.75 and font
    // scale 1 gives 154 px.
    val textSizePx = with(density) { fontSize.toPx() }
    val strokeWidthPx = with(density) { strokeWidthDp.toPx() }
    // The View layer takes Android color ints, and the default alpha 0xC0 (192 of 255) passes the
    // layout's alpha check, so the outline is drawn.
    val strokeColorInt = strokeColor.toArgb()

    // Falls back to the default bold typeface if the custom font can't be loaded.
    val typefaceKey = context
    // Loaded once per context, and both a null result and a thrown error fall back to
    // DEFAULT_BOLD.
    val typeface = remember(typefaceKey) {
        try {
            ResourcesCompat.getFont(context, R.font.russo_one) ?: Typeface.DEFAULT_BOLD
        } catch (_: Throwable) {
            Typeface.DEFAULT_BOLD
        }
    }

    // Rebuild the factory only when one of its inputs changes.
    val factory = remember(videoRes, typeface, textSizePx, letterSpacingRatio, text, strokeWidthPx, strokeColorInt) {
        { ctx: android.content.Context ->
            VideoMaskFrameLayout(
                context = ctx,
                videoRes = videoRes,
                typeface = typeface,
                textSizePx = textSizePx,
                letterSpacingRatio = letterSpacingRatio,
                text = text,
                strokeWidthPx = strokeWidthPx,
                strokeColorInt = strokeColorInt,
            )
        }
    }

    // No update lambda is passed, so every setting reaches the view only through its constructor.
    AndroidView(
        modifier = modifier,
        factory = factory,
    )
}

/**
 * Row of community link buttons.
 */
@Composable
fun ZenkaiCommunityRow(
    modifier: Modifier = Modifier,
    telegramUrl: String = "https://community-one.example/join",
    discordUrl: String = "https://community-two.example/invite",
) {
    // Captured so the badge click handlers can start activities.
    val context = LocalContext.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If the launch fails, for example because no app can handle the URL, the exception is
        // caught and the tap does nothing.
        ZenkaiSocialBadge(
            title = "JOIN DISCORD",
            iconColor = Color(0xFF5865F2),
            onClick = {
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(discordUrl))) } catch (_: Exception) {}
            },
        )
        // Puts a 10 dp gap between the two badges.
        Spacer(modifier = Modifier.width(10.dp))
        ZenkaiSocialBadge(
            title = "TELEGRAM",
            iconColor = Color(0xFF229ED9),
            onClick = {
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl))) } catch (_: Exception) {}
            },
        )
    }
}

/**
 * A rounded pill made of a colored dot, a bold title and an external-link icon.
 */
@Composable
fun ZenkaiSocialBadge(title: String, iconColor: Color, onClick: () -> Unit) {
    // Clipping comes before background, so the fill is rounded, and clickable comes before
    // padding, so the whole padded pill responds to touch.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x18FFFFFF))
            .border(1.dp, Color(0x30FFFFFF), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // The dot, title and icon are centered vertically and spaced 6 dp apart.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(iconColor),
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = zenkaiFontFamily,
                letterSpacing = 0.8.sp,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = Color(0x90FFFFFF),
            )
        }
    }
}
