/*
 * Builds tiny GIFs byte by byte and checks how SimpleGifDecoder composes frames. gif() writes the
 * header, a four-colour global table, then one graphic-control block and one image per frame, and
 * a trailer. Each image's LZW data uses only clear codes and literals, so no code table is needed.
 * The test then reads pixels of decoded frames.
 */
package com.ixnonex.aniverse.util

import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimpleGifDecoderTest {
    // Colour table: 0 red, 1 blue, 2 green, 3 black.
    private val palette = intArrayOf(Color.RED, Color.BLUE, Color.GREEN, Color.BLACK)

    /**
     * disposal is the GIF disposal method written into the frame's control block; pixels are
     * palette indices in stored order.
     */
    private class Frame(val x: Int, val y: Int, val w: Int, val h: Int, val disposal: Int, val pixels: List<Int>, val interlaced: Boolean = false)

    /** A GIF whose image data sends a clear code before each pixel, so every code is a 3-bit literal. */
    private fun gif(width: Int, height: Int, vararg frames: Frame): ByteArray {
        val out = ByteArrayOutputStream()
        // GIF stores 16-bit values little-endian, low byte first.
        fun short(v: Int) { out.write(v and 0xFF); out.write(v shr 8) }
        out.write("GIF89a".toByteArray()); short(width); short(height); out.write(byteArrayOf(0x81.toByte(), 0, 0))
        palette.forEach { out.write(byteArrayOf(Color.red(it).toByte(), Color.green(it).toByte(), Color.blue(it).toByte())) }
        for (f in frames) {
            // The disposal method goes into bits 2 to 4 of the packed field; the image separator
            // follows directly.
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, (f.disposal shl 2).toByte(), 10, 0, 0, 0, 0x2C))
            // 0x40 is the interlace flag. The minimum code size of 2 makes 4 the clear code and 5
            // the end code, each 3 bits wide.
            short(f.x); short(f.y); short(f.w); short(f.h); out.write(if (f.interlaced) 0x40 else 0); out.write(2)
            var bits = 0L; var count = 0
            (f.pixels.flatMap { listOf(4, it) } + 5).forEach { bits = bits or (it.toLong() shl count); count += 3 }
            // bits is a Long, so a frame fits at most 10 pixels (21 codes, 63 bits); the frames
            // here use at most 4.
            val data = ByteArray((count + 7) / 8) { (bits shr (it * 8)).toByte() }
            // A single sub-block of the given length, then a zero-length block ending the image
            // data.
            out.write(data.size); out.write(data); out.write(0)
        }
        out.write(0x3B)
        return out.toByteArray()
    }

    @Test
    fun framesAreComposedByDisposalAndInterlacedRowsTakeTheirPlace() {
        val decoder = SimpleGifDecoder()
        // Frame 0 paints both pixels red and keeps them. Frame 1 paints x=1 blue, to be restored
        // to background. Frame 2 paints x=1 green.
        val animated = gif(2, 1, Frame(0, 0, 2, 1, 1, listOf(0, 0)), Frame(1, 0, 1, 1, 2, listOf(1)), Frame(1, 0, 1, 1, 1, listOf(2)))
        assertEquals(SimpleGifDecoder.STATUS_OK, decoder.read(animated.inputStream()))
        assertEquals(Color.BLUE, decoder.getFrame(1)!!.getPixel(1, 0))
        // Restore-to-background clears the second frame's pixel only; the first frame's stays.
        assertEquals(listOf(Color.RED, Color.GREEN), listOf(decoder.getFrame(2)!!.getPixel(0, 0), decoder.getFrame(2)!!.getPixel(1, 0)))

        // Stored rows 0, 2, 1, 3 for a four-row interlaced image.
        decoder.read(gif(1, 4, Frame(0, 0, 1, 4, 1, listOf(0, 1, 0, 1), interlaced = true)).inputStream())
        // Stored indices 0, 1, 0, 1 land on rows 0, 2, 1, 3, so rows 0 to 3 read red, red, blue,
        // blue.
        assertEquals(listOf(Color.RED, Color.RED, Color.BLUE, Color.BLUE), (0 until 4).map { decoder.getFrame(0)!!.getPixel(0, it) })
    }
}
