/*
 * Crops a square region, given as fractions of the image size, out of an image behind a content
 * Uri and returns encoded bytes: PNG for still images and a re-encoded GIF for animated ones. The
 * isGif overloads check the GIF87a/GIF89a header, or for a Uri first the MIME type, so a caller
 * can pick which crop to run. cropAnimatedGif decodes the frames with SimpleGifDecoder, then
 * rotates, crops and downscales each one before handing it to SimpleGifEncoder. It falls back to
 * cropStaticImage when decoding reports a non-zero status or yields no frames. Each intermediate
 * Bitmap is recycled once it is no longer needed.
 */
package com.ixnonex.aniverse.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.graphics.scale
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GifCropHelper {

    /**
     * The size check stops the String constructor from reading past the end of inputs shorter than
     * six bytes.
     */
    fun isGif(bytes: ByteArray): Boolean {
        if (bytes.size < 6) return false
        val header = String(bytes, 0, 6)
        return header.startsWith("GIF87a") || header.startsWith("GIF89a")
    }

    /**
     * A MIME type containing "gif" wins outright; otherwise the first read is sniffed, and a read
     * returning fewer than six bytes gives false. Any exception, such as a failed resolver call,
     * also yields false.
     */
    fun isGif(context: Context, uri: Uri): Boolean {
        return try {
            val mimeType = context.contentResolver.getType(uri)
            if (mimeType != null && mimeType.contains("gif", ignoreCase = true)) return true
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val header = ByteArray(6)
                stream.read(header) >= 6 && String(header).let {
                    it.startsWith("GIF87a") || it.startsWith("GIF89a")
                }
            } ?: false
        } catch (_: Exception) { false }
    }

    suspend fun cropStaticImage(
        context: Context,
        uri: Uri,
        normLeft: Float,
        normTop: Float,
        normSize: Float,
        targetResolution: Int = 512,
        rotationAngle: Float = 0f
    ): ByteArray = withContext(Dispatchers.IO) {
        // The whole stream is buffered because the same bytes are read twice, once by
        // BitmapFactory and once by ExifInterface; unreadable or undecodable input throws
        // IllegalArgumentException.
        val rawBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Could not read image from URI")

        // Load the bitmap
        var bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: throw IllegalArgumentException("Failed to decode image bitmap")

        // Apply EXIF orientation from camera metadata, followed by the user rotation
        try {
            val exif = ExifInterface(java.io.ByteArrayInputStream(rawBytes))
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val exifMatrix = Matrix()
            // The EXIF transform goes into the matrix first and the user angle is post-applied, so
            // the user rotation is relative to the upright image. Orientation values not listed
            // here leave the matrix unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> exifMatrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> exifMatrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> exifMatrix.postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> exifMatrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> exifMatrix.postScale(1f, -1f)
            }
            if (rotationAngle != 0f) {
                exifMatrix.postRotate(rotationAngle)
            }
            if (!exifMatrix.isIdentity) {
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, exifMatrix, true)
                // createBitmap can hand back the source instance when nothing changes, so the old
                // bitmap is recycled only when a new one was made.
                if (rotated !== bitmap) {
                    bitmap.recycle()
                    bitmap = rotated
                }
            }
        } catch (_: Exception) {
            // EXIF read failed, apply only the user rotation
            if (rotationAngle != 0f) {
                val userMatrix = Matrix().apply { postRotate(rotationAngle) }
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, userMatrix, true)
                if (rotated !== bitmap) {
                    bitmap.recycle()
                    bitmap = rotated
                }
            }
        }

        val w = bitmap.width
        val h = bitmap.height

        // The side is normSize times the width, capped by normSize times the height, so the square
        // fits both sides. For 1000x600 and normSize 0.5: 500, then min(500, 300) = 300; normLeft
        // 0.8 gives 800, clamped to 0..700.
        var cropSize = (normSize * w).toInt().coerceIn(1, w)
        cropSize = minOf(cropSize, (normSize * h).toInt().coerceIn(1, h))

        val cropX = (normLeft * w).toInt().coerceIn(0, w - cropSize)
        val cropY = (normTop * h).toInt().coerceIn(0, h - cropSize)

        val cropped = Bitmap.createBitmap(bitmap, cropX, cropY, cropSize, cropSize)

        // Scale to target resolution before encoding
        val output = if (cropSize > targetResolution) {
            cropped.scale(targetResolution, targetResolution)
        } else {
            cropped
        }

        val out = ByteArrayOutputStream()
        output.compress(Bitmap.CompressFormat.PNG, 95, out)
        // The identity checks keep a bitmap shared by output, cropped and bitmap from being
        // recycled twice.
        if (output !== cropped && output !== bitmap) output.recycle()
        if (cropped !== bitmap) cropped.recycle()
        bitmap.recycle()
        out.toByteArray()
    }

    suspend fun cropAnimatedGif(
        context: Context,
        uri: Uri,
        normLeft: Float,
        normTop: Float,
        normSize: Float,
        targetResolution: Int = 320,
        rotationAngle: Float = 0f
    ): ByteArray = withContext(Dispatchers.Default) {
        // Only the read uses the IO dispatcher; decoding and encoding stay on Default.
        val rawBytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw IllegalArgumentException("Could not read GIF from URI")

        val decoder = SimpleGifDecoder()
        val status = decoder.read(java.io.ByteArrayInputStream(rawBytes))
        if (status != 0 || decoder.frameCount <= 0) {
            // The fallback reopens the Uri and returns PNG bytes, not GIF.
            return@withContext cropStaticImage(context, uri, normLeft, normTop, normSize, targetResolution, rotationAngle)
        }

        val frameCount = decoder.frameCount
        val encoder = SimpleGifEncoder()
        val out = ByteArrayOutputStream()
        encoder.start(out)
        encoder.setRepeat(0)

        // Compute crop region (same for all frames)
        val isRotated90 = (rotationAngle.toInt() % 180) != 0
        val logicalW = if (isRotated90) decoder.height else decoder.width
        val logicalH = if (isRotated90) decoder.width else decoder.height
        var cropSize = (normSize * minOf(logicalW, logicalH)).toInt().coerceIn(1, minOf(logicalW, logicalH))
        val cropX = (normLeft * logicalW).toInt().coerceIn(0, maxOf(0, logicalW - cropSize))
        val cropY = (normTop * logicalH).toInt().coerceIn(0, maxOf(0, logicalH - cropSize))

        for (i in 0 until frameCount) {
            var frame = decoder.getFrame(i) ?: continue
            val delay = decoder.getDelay(i).coerceAtLeast(20)
            encoder.setDelay(delay)

            // Apply rotation to each frame
            if (rotationAngle != 0f) {
                val rotMatrix = Matrix().apply { postRotate(rotationAngle) }
                val rotated = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, rotMatrix, true)
                if (rotated !== frame) {
                    frame.recycle()
                    frame = rotated
                }
            }

            // The square is re-clamped against each frame's real size so createBitmap never reads
            // outside it. For a 300-wide frame with cropX 200 and cropSize 150, maxCx = 100, so
            // the side shrinks to 100.
            val maxCx = frame.width - cropX.coerceAtMost(frame.width - 1)
            val maxCy = frame.height - cropY.coerceAtMost(frame.height - 1)
            val adjustedSize = minOf(cropSize, minOf(maxCx, maxCy)).coerceAtLeast(1)
            val safeCropX = cropX.coerceIn(0, frame.width - adjustedSize)
            val safeCropY = cropY.coerceIn(0, frame.height - adjustedSize)

            val cropped = Bitmap.createBitmap(frame, safeCropX, safeCropY, adjustedSize, adjustedSize)

            val output = if (adjustedSize > targetResolution) {
                cropped.scale(targetResolution, targetResolution)
            } else {
                cropped
            }

            encoder.addFrame(output)
            if (output !== cropped && output !== frame) output.recycle()
            if (cropped !== frame) cropped.recycle()
            frame.recycle()
        }

        // finish has to run before the buffer is read, so that everything the encoder writes is in
        // the returned bytes.
        encoder.finish()
        out.toByteArray()
    }
}
