/*
 * Turns the preview's zoom, pan and rotation into a normalized square crop, crops the image
 * through GifCropHelper and hands the bytes and MIME type to onConfirm. Any exception is caught
 * and reported through errorMessage and isProcessing.
 */
package com.ixnonex.aniverse.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.util.GifCropHelper

internal class AvatarCropSaveRoutine(
        private val isGif: Boolean,
        private val context: Context,
        private val imageUri: Uri,
        private val onConfirm: (ByteArray, String) -> Unit,
        private val scale: MutableFloatState,
        private val offsetX: MutableFloatState,
        private val offsetY: MutableFloatState,
        private val rotationAngle: MutableFloatState,
        private val errorMessage: MutableState<String?>,
        private val isProcessing: MutableState<Boolean>
) {
    
    suspend operator fun invoke() {
        try {
            val finalScale = 1f / scale.floatValue
            // Crop width is the inverse of zoom, kept within 0.1 to 1 of the image. For example,
            // scale 2 gives a width of 0.5. With offsetX 0 the left edge is 0.5 - 0 - 0.25 = 0.25,
            // while offsetX 150 gives 0.5 - 150/600 - 0.25 = 0, so the window stays inside the
            // image.
            val finalCropWidth = finalScale.coerceIn(0.1f, 1f)

            // Normalized top-left corner of the square crop window
            val finalX = (0.5f - (offsetX.floatValue / (scale.floatValue * 300f)) - finalCropWidth / 2f).coerceIn(0f, 1f - finalCropWidth)
            val finalY = (0.5f - (offsetY.floatValue / (scale.floatValue * 300f)) - finalCropWidth / 2f).coerceIn(0f, 1f - finalCropWidth)

            val mimeType = if (isGif) "image/gif" else "image/png"
            val finalRotation = rotationAngle.floatValue

            val bytes = if (isGif) {
                GifCropHelper.cropAnimatedGif(context, imageUri, finalX, finalY, finalCropWidth, 300, finalRotation)
            } else {
                GifCropHelper.cropStaticImage(context, imageUri, finalX, finalY, finalCropWidth, 512, finalRotation)
            }
            onConfirm(bytes, mimeType)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure onConfirm is not called. The message falls back to a fixed phrase when
            // the exception has no localized text, and isProcessing is cleared.
            errorMessage.value = "Failed to crop avatar: ${e.localizedMessage ?: "Unknown error"}"
            isProcessing.value = false
        }
    }
}
