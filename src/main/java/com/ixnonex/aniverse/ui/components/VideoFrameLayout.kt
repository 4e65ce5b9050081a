/*
 * Plays a bundled raw video, muted and looping, in a TextureView that fills this FrameLayout. The
 * video setup follows the TextureView's surface lifecycle. When its SurfaceTexture becomes
 * available, the listener builds a MediaPlayer that draws into a Surface wrapping that texture.
 * When the texture is destroyed, the same listener tears both down. The player and the surface
 * live only in the listener object, so the setup and teardown callbacks share that state.
 */
package com.ixnonex.aniverse.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixnonex.aniverse.R

internal class VideoFrameLayout(context: Context) : android.widget.FrameLayout(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        clipChildren = true

        val tv = TextureView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Set in onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed, so it
                // is null before the first texture arrives and after teardown.
                private var mediaPlayer: MediaPlayer? = null
                private var videoSurface: Surface? = null

                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    try {
                        // The android.resource scheme with the package name and raw resource id
                        // lets MediaPlayer open the bundled video as a content Uri.
                        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.zenkai_bg}")
                        mediaPlayer = MediaPlayer().apply {
                            setDataSource(context, uri)
                            // The Surface wraps the TextureView's SurfaceTexture so decoded frames
                            // land in this view. It is kept in videoSurface because it has to be
                            // released separately from the player.
                            setSurface(Surface(st).also { videoSurface = it })
                            isLooping = true
                            setVolume(0f, 0f)
                            // prepareAsync returns at once, so playback starts from the prepared
                            // callback rather than blocking the UI thread in prepare().
                            setOnPreparedListener { start() }
                            prepareAsync()
                        }
                    } catch (e: Throwable) {
                        // fallback to static overlay if missing raw
                    }
                }

                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    try {
                        // stop() throws IllegalStateException in some player states, such as while
                        // preparation is still pending, and runCatching keeps that from skipping
                        // the release calls below.
                        runCatching { mediaPlayer?.stop() }
                        mediaPlayer?.release()
                        videoSurface?.release()
                        videoSurface = null
                        mediaPlayer = null
                    } catch (e: Throwable) {
                        // ignore
                    }
                    // Returning true tells TextureView to release the SurfaceTexture itself, since
                    // nothing renders into it after teardown.
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
        addView(tv)
    }
}
