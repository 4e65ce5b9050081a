/*
 * Plays a muted, looping raw video resource in a TextureView and shows it only through the letter
 * shapes of a text string, with an optional outline drawn around the glyphs. The init block adds
 * the TextureView and keeps it square and centered through a layout listener. It creates the
 * MediaPlayer once the surface texture exists, and stops and releases the player and its Surface
 * when the texture is destroyed. The two listener callbacks share mediaPlayer and surface.
 * dispatchDraw clips child drawing to the glyph path, so the video appears only inside the
 * letters, then draws the stroke on top without the clip.
 */
package com.ixnonex.aniverse.ui.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

/**
 * Every drawing parameter is fixed at construction, and dispatchDraw reads them again on each
 * frame.
 */
internal class VideoMaskFrameLayout(
    context: android.content.Context,
    videoRes: Int,
    private val typeface: Typeface,
    private val textSizePx: Float,
    private val letterSpacingRatio: Float,
    private val text: String,
    private val strokeWidthPx: Float,
    private val strokeColorInt: Int,
) : FrameLayout(context) {

    /**
     * Used only to measure the text and build the clip path; it is never drawn with.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPath = Path()
    /**
     * Set when the surface texture becomes available and cleared when it is destroyed.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null

    init {
        // TextureView content is drawn only under hardware acceleration, so the container is given
        // a hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        setClipChildren(true)
        setClipToPadding(true)

        val textureView = TextureView(context)
        // The view is kept square by the listener below, so the quarter turn does not change the
        // area it covers.
        textureView.rotation = 90f

        // Fullscreen: wrap to the larger axis so the TextureView always covers both
        // width and height regardless of how tall the parent is. Centered with gravity.
        addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val w = right - left
            val h = bottom - top
            if (w <= 0 || h <= 0) return@addOnLayoutChangeListener
            // For a 1080×400 parent, side is 1080, giving a centered 1080×1080 view that overhangs
            // 340 px above and below and is cut off by child clipping.
            val side = maxOf(w, h)
            (textureView.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                if (lp.width != side || lp.height != side) {
                    lp.width  = side
                    lp.height = side
                    lp.gravity = android.view.Gravity.CENTER
                    textureView.layoutParams = lp
                }
            }
        }

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                try {
                    // The raw resource is addressed by its id through an android.resource URI.
                    val videoUri = Uri.parse("android.resource://${context.packageName}/$videoRes")
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(context, videoUri)
                        // The Surface is kept in a field so onSurfaceTextureDestroyed can release
                        // it.
                        setSurface(Surface(st).also { surface = it })
                        isLooping = true
                        setVolume(0f, 0f)
                        // Silently discard all playback errors.
                        setOnErrorListener { _, _, _ -> true }
                        // Preparation runs asynchronously, and playback starts from the prepared
                        // listener.
                        prepareAsync()
                        setOnPreparedListener { mp ->
                            try { mp.start() } catch (_: Throwable) {}
                        }
                    }
                } catch (_: Throwable) { }
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                try {
                    mediaPlayer?.stop()
                } catch (_: Throwable) {}
                try {
                    mediaPlayer?.release()
                } catch (_: Throwable) {}
                mediaPlayer = null
                surface?.release()
                surface = null
                // Returning true lets the TextureView release the SurfaceTexture itself, and
                // nothing renders into it afterwards.
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // At zero size the children are drawn without any text clip.
        if (w <= 0f || h <= 0f) { super.dispatchDraw(canvas); return }

        textPaint.typeface = typeface
        textPaint.textSize = textSizePx
        textPaint.letterSpacing = letterSpacingRatio
        textPaint.textAlign = Paint.Align.CENTER

        val fm = textPaint.fontMetrics
        // Ascent is negative and descent positive, so with ascent -52 and descent 14 the baseline
        // lands at h/2 + 19, which puts the glyph box midpoint at the vertical center.
        val centerY = h / 2f - (fm.ascent + fm.descent) / 2f

        // Build clip path for text
        textPath.reset()
        // With Align.CENTER, x = w/2 centers the path horizontally, and the stroke below uses the
        // same font settings so its outline lines up with the clip.
        textPaint.getTextPath(text, 0, text.length, w / 2f, centerY, textPath)

        canvas.save()
        // Clipping before super.dispatchDraw limits the video to the inside of the glyphs, and
        // restoring afterwards keeps the stroke from being clipped.
        canvas.clipPath(textPath)
        super.dispatchDraw(canvas)
        canvas.restore()

        // The outline is skipped for a zero width or a fully transparent color.
        if (strokeWidthPx > 0f && Color.alpha(strokeColorInt) > 0) {
            strokePaint.typeface = typeface
            strokePaint.textSize = textSizePx
            strokePaint.letterSpacing = letterSpacingRatio
            strokePaint.textAlign = Paint.Align.CENTER
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = strokeWidthPx
            strokePaint.color = strokeColorInt
            canvas.drawText(text, w / 2f, centerY, strokePaint)
        }
    }
}
