/*
 * Encodes a series of Android bitmaps as an animated GIF89a byte stream. start must come first and
 * writes the header. Each addFrame reduces the frame to at most 256 palette entries and
 * LZW-compresses the indices into the stream; on the first frame only it also writes the screen
 * descriptor, a global palette and the loop extension. finish writes the trailer. Width, height,
 * delay and the first-frame flag are shared between addFrame and the private writers, so setDelay
 * affects later frames and setRepeat only matters before the first addFrame.
 */
package com.ixnonex.aniverse.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

class SimpleGifEncoder {
    private var out: OutputStream? = null
    private var width = 0
    private var height = 0
    /**
     * Kept in milliseconds; writeGraphicControlExt converts it to the GIF's hundredths of a
     * second.
     */
    private var delay = 100 // Default 100ms
    /**
     * Read only while the first frame is written: a negative value omits the NETSCAPE2.0 extension
     * entirely.
     */
    private var repeat = 0 // 0 = infinite
    /**
     * Ensures the screen descriptor, global palette and loop extension appear exactly once, before
     * any frame data.
     */
    private var isFirstFrame = true

    /**
     * Until this runs, out is null, so addFrame and finish return false and write nothing.
     */
    fun start(os: OutputStream) {
        out = os
        writeString("GIF89a")
    }

    fun setDelay(ms: Int) {
        delay = ms
    }

    fun setRepeat(r: Int) {
        repeat = r
    }

    fun addFrame(bmp: Bitmap): Boolean {
        if (out == null) return false
        
        // Overwritten on every frame, but the screen descriptor takes its size from the first
        // frame only.
        width = bmp.width
        height = bmp.height
        
        // Convert to indexed color (Quantization)
        val pixels = IntArray(width * height)
        bmp.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Palette holds the first 256 distinct colors; later colors map to the nearest entry.
        // Mostly transparent pixels share one palette slot, added on first use.
        val uniqueColors = LinkedHashMap<Int, Int>()
        val palette = ArrayList<Int>()
        val indexedPixels = ByteArray(pixels.size)
        
        var transparentIdx = -1
        
        for (i in pixels.indices) {
            val color = pixels[i]
            // Pixels with alpha below 128 lose their colour and all share a single transparent
            // index.
            if (((color ushr 24) and 0xFF) < 128) {
                if (transparentIdx == -1) {
                    transparentIdx = palette.size
                    palette.add(0)
                }
                indexedPixels[i] = transparentIdx.toByte()
            } else {
                // Determine color index
                val rgb = color and 0x00FFFFFF
                var index = uniqueColors[rgb]
                if (index == null) {
                    // With no transparent slot yet, growth stops at 255 entries so a later
                    // transparent pixel still fits; once that slot exists, all 256 may be used.
                    if (palette.size < (if (transparentIdx == -1) 255 else 256)) {
                        index = palette.size
                        palette.add(rgb)
                    } else {
                        // Find closest color in palette (Naive)
                        var bestIdx = 0
                        var minDst = Int.MAX_VALUE
                        for (p in palette.indices) {
                            if (p == transparentIdx) continue
                            val pColor = palette[p]
                            val r = (rgb shr 16) and 0xFF
                            val g = (rgb shr 8) and 0xFF
                            val b = rgb and 0xFF
                            val pr = (pColor shr 16) and 0xFF
                            val pg = (pColor shr 8) and 0xFF
                            val pb = pColor and 0xFF
                            // Squared RGB distance: 0x102030 against 0x102040 gives 0 + 0 + 16² =
                            // 256.
                            val dst = (r-pr)*(r-pr) + (g-pg)*(g-pg) + (b-pb)*(b-pb)
                            if (dst < minDst) {
                                minDst = dst
                                bestIdx = p
                            }
                        }
                        index = bestIdx
                    }
                    // Nearest-colour results are cached too, so each distinct colour is searched
                    // only once.
                    uniqueColors[rgb] = index
                }
                // Indices 128–255 become negative bytes; writePixels masks them with 0xFF to
                // recover 0–255.
                indexedPixels[i] = index.toByte()
            }
        }
        
        // Fill palette to 256 entries
        while (palette.size < 256) {
            // Both packed fields declare 256-entry tables, so every written palette must be
            // exactly 768 bytes.
            palette.add(0)
        }

        if (isFirstFrame) {
            writeLSD()
            writePalette(palette)
            if (repeat >= 0) {
                writeNetscapeExt()
            }
            isFirstFrame = false
        }

        // Each frame needs this order: control extension, image descriptor, local table, then
        // image data.
        writeGraphicControlExt(transparentIdx)
        writeImageDescriptor()
        // Local Color Table
        writePalette(palette)
        writePixels(indexedPixels)
        
        return true
    }

    fun finish(): Boolean {
        if (out == null) return false
        out?.write(0x3B) // Trailer
        out?.flush()
        return true
    }

    private fun writeLSD() {
        writeShort(width)
        writeShort(height)
        // Packed: Global Color Table Flag(1), Color Res(111), Sort Flag(0), Size of GCT(111 -> 256 colors)
        out?.write(0xF7)
        out?.write(0) // Background Color Index
        out?.write(0) // Pixel Aspect Ratio
    }

    private fun writeImageDescriptor() {
        out?.write(0x2C)
        writeShort(0) // Left
        writeShort(0) // Top
        writeShort(width)
        writeShort(height)
        // Packed: [LCT Flag: 1][Interlace: 0][Sort: 0][Reserved: 00][LCT Size: 111 -> 256 colors]
        out?.write(0x87)
    }

    private fun writeGraphicControlExt(transIndex: Int) {
        out?.write(0x21)
        out?.write(0xF9)
        out?.write(4) // Block size
        
        // Packed fields
        // Reserved(3) + Disposal(3) + User Input(1) + Transparent(1)
        var flags = 0
        // Disposal 2 sits in bits 2–4, giving 0x08, or 0x09 when the transparency bit is also set.
        flags = flags or (2 shl 2) // Restore to background
        // Transparent Color Flag
        if (transIndex != -1) flags = flags or 1
        
        out?.write(flags)
        // 100 ms becomes 10; 5 ms would give 0 and is raised to 1.
        writeShort((delay / 10).coerceAtLeast(1)) // Delay in 1/100s
        // The index byte is written even when the transparency flag is off.
        out?.write(if (transIndex == -1) 0 else transIndex)
        out?.write(0) // Block Terminator
    }
    
    private fun writeNetscapeExt() {
        out?.write(0x21)
        out?.write(0xFF)
        out?.write(11)
        writeString("NETSCAPE2.0")
        out?.write(3) // Block size
        out?.write(1) // Loop indicator
        writeShort(repeat)
        out?.write(0) // Block Terminator
    }

    private fun writePalette(palette: List<Int>) {
        for (color in palette) {
            out?.write((color shr 16) and 0xFF) // R
            out?.write((color shr 8) and 0xFF)  // G
            out?.write(color and 0xFF)          // B
        }
    }

    // GIF packs codes LSB first
    private fun writeBits(
        bitBuffer: Ref.IntRef,
        bitCount: Ref.IntRef,
        stream: ByteArrayOutputStream,
        code: Int,
        size: Int
    ) {
        // With 5 bits pending and a 9-bit code, the count reaches 14, so one byte is emitted and 6
        // bits remain. A 12-bit code shifted by at most 7 still fits in an Int.
        bitBuffer.element = bitBuffer.element or (code shl bitCount.element)
        bitCount.element += size
        
        while (bitCount.element >= 8) {
            stream.write(bitBuffer.element and 0xFF)
            bitBuffer.element = bitBuffer.element shr 8
            bitCount.element -= 8
        }
    }
    
    // LZW encoding with variable length codes (9-12 bits)
    private fun writePixels(pixels: ByteArray) {
        // A minimum code size of 8 makes 256 the clear code and 257 the end code, so new codes
        // start at 258 with 9-bit width.
        out?.write(8) // LZW Min Code Size
        
        val stream = ByteArrayOutputStream()
        val bitCount = Ref.IntRef()
        val bitBuffer = Ref.IntRef()
        
        var codeSize = 9
        val clearCode = 256
        val endCode = 257
        var nextCode = 258
        
        // Start all data with Clear Code
        writeBits(bitBuffer, bitCount, stream, clearCode, codeSize)
        
        // Dictionary keyed by comma-separated index sequences
        val dictionary = HashMap<String, Int>()
        var current = ""
        
        for (b in pixels) {
            val symbol = (b.toInt() and 0xFF).toString()
            val candidate = if (current.isEmpty()) symbol else "$current,$symbol"
            // An index run grows while it is already known; a code is emitted only when adding the
            // next pixel would form an unseen sequence.
            if (!dictionary.containsKey(candidate) && (current.isNotEmpty() || symbol.toInt() >= 256)) {
                // A single index is its own code, because codes 0–255 are the literal palette
                // indices.
                val code = if (current.contains(",")) dictionary[current] ?: 0 else current.toInt()
                writeBits(bitBuffer, bitCount, stream, code, codeSize)
                if (nextCode < 4096) {
                    dictionary[candidate] = nextCode
                    nextCode++
                    if (nextCode > (1 shl codeSize) && codeSize < 12) {
                        codeSize++
                    }
                } else {
                    // Dictionary full: reset
                    writeBits(bitBuffer, bitCount, stream, clearCode, codeSize)
                    dictionary.clear()
                    codeSize = 9
                    nextCode = 258
                }
                current = symbol
            } else {
                current = candidate
            }
        }
        
        if (current.isNotEmpty()) {
            val code = if (current.contains(",")) dictionary[current] ?: 0 else current.toInt()
            writeBits(bitBuffer, bitCount, stream, code, codeSize)
        }
        
        // End Code
        writeBits(bitBuffer, bitCount, stream, endCode, codeSize)
        
        // Flush remainder
        if (bitCount.element > 0) {
            // Leftover bits are padded with zeros into one final byte.
            stream.write(bitBuffer.element and 0xFF)
        }
        
        // Write blocks
        val data = stream.toByteArray()
        var offset = 0
        // The data is split into sub-blocks of at most 255 bytes, each preceded by its length, so
        // 600 bytes become blocks of 255, 255 and 90.
        while (offset < data.size) {
            val len = Math.min(255, data.size - offset)
            out?.write(len)
            out?.write(data, offset, len)
            offset += len
        }
        out?.write(0) // Terminator
    }

    private fun writeShort(value: Int) {
        // Written low byte first, as GIF stores all 16-bit fields little-endian.
        out?.write(value and 0xFF)
        out?.write((value shr 8) and 0xFF)
    }

    private fun writeString(s: String) {
        out?.write(s.toByteArray(Charsets.US_ASCII))
    }
}
