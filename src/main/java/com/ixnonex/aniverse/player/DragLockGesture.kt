/*
 * Lets the user drag the lock control. Its position is kept as fractions of the input area's width
 * and height. When the drag ends, that position is copied into the player customization and
 * persisted.
 */
package com.ixnonex.aniverse.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ixnonex.aniverse.data.StorageManager

/**
 * Each move adds the drag distance divided by the area size: at width 1000 and x 0.5, a 100 px
 * drag gives 0.6. Both axes are clamped to 0.02..0.94. Storage is written only in onDragEnd, which
 * sets the anchor to CUSTOM_FREEHAND.
 */
suspend fun PointerInputScope.detectLockDrag(
    storageManager: StorageManager,
    playerCustomization: MutableState<CinePlayerCustomizationSettings>,
    lockXFraction: MutableFloatState,
    lockYFraction: MutableFloatState,
) = detectDragGestures(
    onDrag = { change, dragAmount ->
        change.consume()
        val nextX = (readLockX(lockXFraction) + dragAmount.x / size.width).coerceIn(0.02f, 0.94f)
        val nextY = (readLockY(lockYFraction) + dragAmount.y / size.height).coerceIn(0.02f, 0.94f)
        writeLockX(lockXFraction, nextX)
        writeLockY(lockYFraction, nextY)
    },
    onDragEnd = {
        val updated = readPlayerCustomization(playerCustomization).copy(
            placement = readPlayerCustomization(playerCustomization).placement.copy(
                lockAnchor = LockScreenAnchor.CUSTOM_FREEHAND,
                lockCustomXFraction = readLockX(lockXFraction),
                lockCustomYFraction = readLockY(lockYFraction),
            ),
        )
        writePlayerCustomization(playerCustomization, updated)
        storageManager.saveCinePlayerCustomization(updated)
    },
)
