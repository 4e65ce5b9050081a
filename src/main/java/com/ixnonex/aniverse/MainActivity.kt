package com.ixnonex.aniverse

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App(deepLinkUri = intent?.dataString) goes here once App() compiles (README, "Left out").
        setContent { }
    }

    companion object {
        /**
         * Picture-in-picture settings for the player: the video's aspect ratio (when known) and,
         * from Android 12, entering PiP on leaving the app only while playing.
         */
        fun updatePipParams(activity: ComponentActivity, isPlaying: Boolean, aspectRatio: Rational? = null) {
            val builder = PictureInPictureParams.Builder()
            // PiP accepts ratios between 1:2.39 and 2.39:1 only.
            aspectRatio?.takeIf { it.toFloat() in 0.4184f..2.39f }?.let { builder.setAspectRatio(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(isPlaying)
            try {
                activity.setPictureInPictureParams(builder.build())
            } catch (_: IllegalStateException) {
            }
        }
    }
}
