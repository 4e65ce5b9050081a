/*
 * Decodes a whole GIF byte stream into a list of full-size ARGB frames, each with its delay. read
 * parses the header and the optional global color table, then walks the blocks. Graphic Control
 * Extensions set the delay, disposal method and transparent index used by later images. Each image
 * is LZW-decoded by decodeLzw, mapped to colors and drawn over an accumulated background bitmap.
 * read must run before getFrame, getDelay, frameCount, width or height hold decoded values, and
 * each call discards the earlier frames.
 */
package com.ixnonex.aniverse.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import java.io.ByteArrayOutputStream
import java.io.InputStream

class SimpleGifDecoder {
    
    /**
     * Each stored image is already composed at the logical screen size, not just the frame's own
     * rectangle.
     */
    data class GifFrame(
        val image: Bitmap,
        val delay: Int // 毫秒
    )

    /**
     * Filled only by read and cleared at its start; getFrame hands these bitmaps out directly.
     */
    private val frames = mutableListOf<GifFrame>()
    /**
     * Counts appended frames; read returns STATUS_OK only when this ends above zero.
     */
    public var frameCount = 0
    public var width = 0
    public var height = 0

    companion object {
        const val STATUS_OK = 0
        const val STATUS_FORMAT_ERROR = 1
        const val STATUS_OPEN_ERROR = 2
    }

    fun getFrame(index: Int): Bitmap? {
        return if (index in 0 until frames.size) frames[index].image else null
    }

    /**
     * Out-of-range indexes fall back to 100 ms, the same default read uses for a zero delay.
     */
    fun getDelay(index: Int): Int {
        return if (index in 0 until frames.size) frames[index].delay else 100
    }

    fun read(input: java.io.InputStream): Int {
        frames.clear()
        frameCount = 0
        try {
            // The whole stream is buffered so that offset indexes one array; input is not closed
            // here.
            val data = input.readBytes()
            var offset = 0

            // Header: GIF89a / GIF87a (6 bytes)
            if (data.size < 13) return STATUS_FORMAT_ERROR
            // Only the first three characters are tested, so any version after GIF is accepted.
            val header = String(data, 0, 6)
            if (!header.startsWith("GIF")) return STATUS_FORMAT_ERROR
            offset = 6

            // Logical Screen Descriptor (7 bytes)
            width = readShort(data, offset)
            offset += 2
            height = readShort(data, offset)
            offset += 2
            val packed = data[offset].toInt() and 0xFF
            val globalColorTableFlag = (packed and 0x80) != 0
            // The size is 2 to the power (n+1): low bits 7 give 2 shl 7 = 256 entries, or 768
            // bytes of RGB.
            val globalColorTableSize = 2 shl (packed and 0x07)
            offset += 1
            // Background color index and pixel aspect ratio are not used
            offset += 2

            // Global Color Table
            val globalColorTable = if (globalColorTableFlag) {
                readColorTable(data, offset, globalColorTableSize).also { offset += globalColorTableSize * 3 }
            } else null

            // Accumulated canvas that later frames are composited onto
            val background = Bitmap.createBitmap(maxOf(1, width), maxOf(1, height), Bitmap.Config.ARGB_8888)
            // Persistent canvas over background; the disposal step below changes it after each
            // frame.
            val backgroundCanvas = Canvas(background)
            // These three values come from the latest Graphic Control Extension and carry over to
            // every later image until another one replaces them.
            var disposalMethod = 0
            var delay = 100
            var transparentColorIndex = -1

            while (offset < data.size) {
                // One introducer byte per pass; bytes other than 0x2C, 0x21 or 0x3B are skipped
                // one at a time.
                val blockType = data[offset++].toInt() and 0xFF

                when (blockType) {
                    0x2C -> { // Image Descriptor
                        // The descriptor needs nine bytes: four little-endian shorts and the
                        // packed byte.
                        if (offset + 9 > data.size) break
                        val xPos = readShort(data, offset); offset += 2
                        val yPos = readShort(data, offset); offset += 2
                        val imgW = readShort(data, offset); offset += 2
                        val imgH = readShort(data, offset); offset += 2

                        val imgPacked = data[offset++].toInt() and 0xFF
                        val localColorTableFlag = (imgPacked and 0x80) != 0
                        val localColorTableSize = 2 shl (imgPacked and 0x07)
                        val interlaced = (imgPacked and 0x40) != 0

                        // A flagged local table replaces the global one for this image only; with
                        // neither, the value is null and the image is read but not drawn.
                        val localColorTable = when {
                            localColorTableFlag -> {
                                readColorTable(data, offset, localColorTableSize).also {
                                    offset += localColorTableSize * 3
                                }
                            }
                            else -> globalColorTable
                        }

                        if (offset >= data.size) break
                        // LZW minimum code size, e.g. 8 for a 256-color image, from which
                        // decodeLzw derives its clear and end codes.
                        val minCodeSize = data[offset++].toInt() and 0xFF

                        // Read image data sub-blocks
                        val dataStream = java.io.ByteArrayOutputStream()
                        // Sub-blocks are length-prefixed chunks ended by a zero length; their
                        // payloads are joined into one LZW stream, and a chunk running past the
                        // data stops the join.
                        while (offset < data.size) {
                            val blockSize = data[offset++].toInt() and 0xFF
                            if (blockSize == 0) break
                            if (offset + blockSize <= data.size) {
                                dataStream.write(data, offset, blockSize)
                                offset += blockSize
                            } else {
                                break
                            }
                        }

                        // Images with zero width or height, or with no color table, are consumed
                        // but add no frame.
                        if (imgW > 0 && imgH > 0 && localColorTable != null) {
                            val imageData = dataStream.toByteArray()
                            // Exactly imgW*imgH indexes are requested; a short stream leaves the
                            // rest as index 0.
                            val decodedPixels = decodeLzw(imageData, imgW * imgH, minCodeSize)

                            val frameBmp = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888)
                            val pixels = IntArray(imgW * imgH)
                            // An interlaced image stores rows 0, 8, 16…, then 4, 12…, then 2, 6…, then 1, 3…
                            val rowOrder = if (interlaced) (0 until imgH step 8) + (4 until imgH step 8) + (2 until imgH step 4) + (1 until imgH step 2) else null
                            for (i in decodedPixels.indices) {
                                val colorIdx = decodedPixels[i].toInt() and 0xFF
                                // Decoded row r lands at rowOrder[r]: with imgH 10 the order is
                                // 0,8,4,2,6,1,3,5,7,9, so the second decoded row is written to row
                                // 8.
                                pixels[(rowOrder?.get(i / imgW) ?: (i / imgW)) * imgW + i % imgW] = when {
                                    // The transparent index is checked first; indexes past the
                                    // table end become opaque black.
                                    colorIdx == transparentColorIndex -> Color.TRANSPARENT
                                    colorIdx < localColorTable.size -> localColorTable[colorIdx]
                                    else -> Color.BLACK
                                }
                            }
                            frameBmp.setPixels(pixels, 0, imgW, 0, 0, imgW, imgH)
                            
                            // Full-size frame: accumulated background with this frame drawn at its position
                            val finalFrameBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            val c = Canvas(finalFrameBmp)
                            // Transparent pixels of frameBmp let the accumulated background show
                            // through.
                            c.drawBitmap(background, 0f, 0f, null)
                            c.drawBitmap(frameBmp, xPos.toFloat(), yPos.toFloat(), null)
                            
                            // The stored delay is whatever the last control extension set, or 100
                            // ms if none was seen.
                            frames.add(GifFrame(finalFrameBmp, delay))
                            frameCount++
                            
                            // Apply the disposal method to the background for the next frame
                            when (disposalMethod) {
                                2 -> { // RESTORE_TO_BG: only this frame's rectangle is cleared
                                    // CLEAR mode makes exactly the frame rectangle fully
                                    // transparent.
                                    backgroundCanvas.drawRect(xPos.toFloat(), yPos.toFloat(), (xPos + imgW).toFloat(), (yPos + imgH).toFloat(),
                                        Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) })
                                }
                                3 -> { // RESTORE_TO_PREVIOUS: background stays unchanged
                                }
                                else -> {
                                    // Disposal 0, 1 and any other value fold this frame into the
                                    // background so the next frame builds on it.
                                    backgroundCanvas.drawBitmap(frameBmp, xPos.toFloat(), yPos.toFloat(), null)
                                }
                            }
                            frameBmp.recycle()
                        }
                    }

                    0x21 -> { // Extension Block
                        if (offset >= data.size) break
                        val extensionType = data[offset++].toInt() and 0xFF
                        when (extensionType) {
                            0xF9 -> { // Graphic Control Extension
                                // A control block normally has size 4: packed flags, a two-byte
                                // delay and the transparent index.
                                val blockSize = data[offset++].toInt() and 0xFF
                                if (blockSize >= 4 && offset + blockSize <= data.size) {
                                    val packedGC = data[offset].toInt() and 0xFF
                                    // Disposal sits in bits 2 to 4: packed 0x09 gives (0x08 shr 2)
                                    // = 2, with the transparency bit set.
                                    disposalMethod = (packedGC and 0x1C) shr 2
                                    val hasTransparency = (packedGC and 0x01) != 0
                                    
                                    // GIF delays count hundredths of a second: bytes 0x05,0x00
                                    // give 5*10 = 50 ms.
                                    delay = readShort(data, offset + 1) * 10
                                    if (delay <= 0) delay = 100

                                    if (hasTransparency) {
                                        transparentColorIndex = data[offset + 3].toInt() and 0xFF
                                    } else {
                                        transparentColorIndex = -1
                                    }
                                    // If the size check fails, offset stays put and the loop below
                                    // reads that byte as a sub-block length.
                                    offset += blockSize
                                }
                                // Skip remaining blocks
                                while (offset < data.size) {
                                    val sz = data[offset++].toInt() and 0xFF
                                    if (sz == 0) break
                                    offset += sz
                                }
                            }
                            else -> {
                                // Skip other extensions
                                while (offset < data.size) {
                                    // Other extensions are stepped over by their length bytes
                                    // without reading their content.
                                    val sz = data[offset++].toInt() and 0xFF
                                    if (sz == 0) break
                                    offset += sz
                                }
                            }
                        }
                    }

                    // A bare break inside when exits the enclosing while loop, ending parsing.
                    0x3B -> break // GIF trailer
                }
            }
        } catch (e: Exception) {
            // Any exception, such as indexing past truncated data or a bitmap that cannot be
            // created, yields STATUS_OPEN_ERROR while frames decoded so far stay in the list.
            e.printStackTrace()
            return STATUS_OPEN_ERROR
        }
        // A parsed file with no drawable image still reports STATUS_FORMAT_ERROR.
        return if (frameCount > 0) STATUS_OK else STATUS_FORMAT_ERROR
    }

    /**
     * Little-endian 16-bit value: bytes 0x40,0x01 give 320.
     */
    private fun readShort(data: ByteArray, offset: Int) =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    private fun readColorTable(data: ByteArray, offset: Int, size: Int): IntArray {
        val colors = IntArray(size)
        var i = offset
        for (j in 0 until size) {
            // Entries whose three bytes lie past the data stay 0, which is fully transparent.
            if (i + 2 < data.size) {
                // Alpha is forced to 0xFF, so transparency comes only from the control extension
                // index.
                colors[j] = 0xFF000000.toInt() or
                            ((data[i].toInt() and 0xFF) shl 16) or
                            ((data[i + 1].toInt() and 0xFF) shl 8) or
                            (data[i + 2].toInt() and 0xFF)
                i += 3
            }
        }
        return colors
    }

    private fun decodeLzw(data: ByteArray, pixelCount: Int, minCodeSize: Int): ByteArray {
        val pixels = ByteArray(pixelCount)
        
        // With minCodeSize 8: clear is 256, end is 257, new entries start at 258 and codes start 9
        // bits wide.
        val clearCode = 1 shl minCodeSize
        val endCode = clearCode + 1
        var availableCode = clearCode + 2
        var codeSize = minCodeSize + 1
        var codeMask = (1 shl codeSize) - 1
        
        // Tables hold up to 4096 entries, the 12-bit code limit; stack holds one decoded string in
        // reverse.
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val stack = ByteArray(4097)
        
        for (i in 0 until clearCode) {
            prefix[i] = 0
            suffix[i] = i.toByte()
        }
        
        var oldCode = -1
        var first = 0
        var top = 0
        var dataIdx = 0
        var bits = 0
        var datum = 0
        var i = 0
        
        while (i < pixelCount) {
            // A new code is only decoded once the stack has been emptied into the output
            if (top == 0) {
                // Each byte is added above the bits already held, so codes are read
                // least-significant bit first.
                if (bits < codeSize) {
                    if (dataIdx >= data.size) break
                    datum += (data[dataIdx].toInt() and 0xFF) shl bits
                    bits += 8
                    dataIdx++
                    continue
                }
                
                var code = datum and codeMask
                datum = datum shr codeSize
                bits -= codeSize
                
                // A code above the next free entry cannot be decoded, so decoding stops, as it
                // does on the end code.
                if (code > availableCode || code == endCode) break
                if (code == clearCode) {
                    codeSize = minCodeSize + 1
                    codeMask = (1 shl codeSize) - 1
                    availableCode = clearCode + 2
                    oldCode = -1
                    continue
                }
                
                // The first code after a clear is a root, output as is, and adds no table entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code]
                    oldCode = code
                    first = code
                } else {
                    val inCode = code
                    // A code equal to the next free entry is not yet defined: its string is the
                    // previous string plus that string's first byte, so first is pushed and
                    // decoding continues from oldCode.
                    if (code == availableCode) {
                        stack[top++] = first.toByte()
                        code = oldCode
                    }
                    
                    // Walks the prefix chain, pushing suffix bytes from last to first, until a
                    // root is reached.
                    while (code > clearCode) {
                        stack[top++] = suffix[code]
                        code = prefix[code]
                    }
                    
                    first = suffix[code].toInt() and 0xFF
                    stack[top++] = first.toByte()
                    
                    // Once 4096 entries exist no more are added and the width stays at 12 bits.
                    if (availableCode < 4096) {
                        // The new entry is the previous string followed by the first byte of the
                        // current one.
                        prefix[availableCode] = oldCode
                        suffix[availableCode] = first.toByte()
                        // When the next free code reaches a power of two the width grows: at 512
                        // with mask 511, size becomes 10 and the mask 511+512 = 1023.
                        availableCode++
                        if ((availableCode and codeMask) == 0 && availableCode < 4096) {
                            codeSize++
                            codeMask += availableCode
                        }
                    }
                    // The code as read, not the substituted oldCode, becomes the prefix for the
                    // next entry.
                    oldCode = inCode
                }
            }
            
            // Popping restores reading order, one pixel per pass.
            pixels[i++] = stack[--top]
        }
        
        return pixels
    }
}
