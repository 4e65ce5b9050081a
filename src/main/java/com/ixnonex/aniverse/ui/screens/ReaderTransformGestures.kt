/*
 * Applies pinch-zoom and pan gestures to the reader's shared scale and offset state, the same
 * state the tap handler resets on a double tap.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ReaderTransformGestures(
    private val readerScale: MutableFloatState,
    private val readerOffsetX: MutableFloatState,
    private val readerOffsetY: MutableFloatState
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val newScale = (readerScale.floatValue * zoom).coerceIn(1f, 4.5f)
            readerScale.floatValue = newScale
            // Panning is only allowed while zoomed in, bounded by how far the page is enlarged
            if (newScale > 1.05f) {
                // At 2x scale the pan limits are ±1200 horizontally and ±1800 vertically, and at
                // 1.5x both limits halve.
                val maxX = (newScale - 1f) * 1200f
                val maxY = (newScale - 1f) * 1800f
                readerOffsetX.floatValue = (readerOffsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
                readerOffsetY.floatValue = (readerOffsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
            } else {
                // At or below 1.05x the offsets snap back to 0, recentring the page.
                readerOffsetX.floatValue = 0f
                readerOffsetY.floatValue = 0f
            }
        }
    }
}
