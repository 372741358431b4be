/*
 * Turns pinch and pan gestures into shared scale and offset states, with zoom kept between 1x and
 * 8x.
 */
package dev.calvatix.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TransformPointerInputHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With panZoomLock false, pan and zoom apply together in one gesture.
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
            // Scale is updated first, so a zoom out that clamps to 1 clears the offset, for
            // example 1.5 times 0.5 gives 0.75, then 1, then zero offset.
            offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
        }
    }
}
