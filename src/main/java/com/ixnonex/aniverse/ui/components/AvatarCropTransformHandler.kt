/*
 * Handles pinch and drag gestures on the avatar preview by writing zoom and pan into shared float
 * states; the gesture's centroid and rotation are received but not used.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropTransformHandler(
        private val scale: MutableFloatState,
        private val offsetX: MutableFloatState,
        private val offsetY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, rotation ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
            // Panning range grows by 250 for every step of zoom above 1x
            val maxOffset = (scale.floatValue - 1f) * 250f
            // The pan limit uses the scale just updated above, so at 2x the offsets clamp to ±250
            // and at 1x both offsets are pinned to 0.
            offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxOffset, maxOffset)
            offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxOffset, maxOffset)
        }
    }
}
