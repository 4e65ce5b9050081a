package com.ixnonex.aniverse

import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixnonex.aniverse.data.discord.DiscordAccountManager
import com.ixnonex.aniverse.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiscordAccountManager.init(this)
        deepLink = linkOf(intent)
        setContent {
            // Profile → Settings' refresh rate, applied to this window whenever it changes.
            val vm: MainViewModel = viewModel()
            val hz = vm.themeSettings.preferredRefreshRate
            LaunchedEffect(hz) { window.attributes = window.attributes.apply { preferredRefreshRate = hz.toFloat() } }
            App(vm, deepLinkUri = deepLink)
        }
    }

    // singleTop: a link or notification tap while the app runs arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLink = linkOf(intent)
    }

    /** The link App() opens: the intent's data, else a notification's route (a DM with its partner). */
    private fun linkOf(intent: Intent?): String? {
        intent?.dataString?.let { return it }
        val route = intent?.getStringExtra("route") ?: return null
        val partner = intent.getStringExtra("partner_user_id")
        return if (route == "direct_chat" && partner != null) "direct_chat:$partner" else route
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
