package com.ixnonex.aniverse.ui.components.decorations

import android.content.Context

import com.github.penfeizhou.animation.loader.StreamLoader
import com.ixnonex.aniverse.R

import java.io.InputStream

// Streams the animated streak flame from the app's resources.
private class ApngStreakFlameLoader(private val context: Context) : StreamLoader() {
    /**
     * Each call opens a new stream on the raw resource bytes; the loader can be asked again for a
     * fresh stream.
     */
    override fun getInputStream(): InputStream = context.resources.openRawResource(R.drawable.ic_streak_flame)
}
