/*
 * Cleanup that runs when the player's effect leaves composition. It marks the screen as exiting,
 * returns the activity to portrait, shows the system bars if an activity is present, and then
 * clears the Discord presence.
 */
package com.ixnonex.aniverse.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.ixnonex.aniverse.data.discord.DiscordRpcService

internal class PlayerOrientationDisposer(
    private val activity: Activity?,
    private val isScreenExiting: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        isScreenExiting.value = true
        // Restore portrait orientation and the system bars when leaving the player.
        activity?.let {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val insetsController = WindowCompat.getInsetsController(it.window, it.window.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
        // This runs even when activity is null.
        DiscordRpcService.clearPresence()
    }
}
