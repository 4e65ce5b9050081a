/*
 * Shows the launch screen: a circular app logo above the animated ZENKAI wordmark, centred on the
 * theme background. After a fixed delay it hands control back through onDone.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.ui.components.ZenkaiVideoMaskText
import com.ixnonex.aniverse.ui.theme.ottBg
import kotlinx.coroutines.delay

/**
 * Start screen: the app logo over the video-filled ZENKAI name; calls onDone after 1.5 s.
 */
@Composable
fun ZenkaiSplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, so the timer starts once when the splash enters the composition. If the
    // splash leaves before 1.5 s, the effect is cancelled and onDone is never called.
    LaunchedEffect(Unit) {
        delay(1500L)
        onDone()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ottBg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The logo is cropped into a 96 dp circle; the wordmark below takes the full width at
            // the same height.
            Image(
                painter = painterResource(id = R.drawable.app_logo),
                contentDescription = "ZENKAI Logo",
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            ZenkaiVideoMaskText(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
            )
        }
    }
}
