/*
 * Tracks one touch sequence until all pointers lift, writing the new scale and offset into the
 * caller's states and telling the callback whether the image is zoomed; single-finger moves at 1x
 * pass through untouched.
 */
package com.zallevo.codengallery

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

// Pinch-to-zoom and pan handling for a single gesture; panning is clamped to the zoomed image bounds.
internal suspend fun AwaitPointerEventScope.zoomableImageGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    zoomCallback: State<(Boolean) -> Unit>
) {
    // Passing requireUnconsumed = false lets a press that another handler already consumed still
    // start the loop.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        // Only take over the gesture for multi-touch or when already zoomed in
        if (pressed > 1 || scale.floatValue > 1f) {
            // The scale is multiplied by this event's pinch ratio and kept between 1x and 5x, so
            // 4x times 1.5 gives 6, which is clamped to 5.
            val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            // At scale s the image overhangs each side by size*(s-1)/2, so a width of 1000 at 2x
            // allows x offsets from -500 to 500.
            val maxX = size.width * (newScale - 1f) / 2f
            val maxY = size.height * (newScale - 1f) / 2f
            val moved = offset.value + event.calculatePan()
            scale.floatValue = newScale
            offset.value = if (newScale <= 1f) {
                Offset.Zero
            } else {
                Offset(moved.x.coerceIn(-maxX, maxX), moved.y.coerceIn(-maxY, maxY))
            }
            zoomCallback.value(newScale > 1f)
            // Only moved pointers are consumed, so a stationary press stays visible to other
            // detectors.
            event.changes.forEach {
                if (it.positionChanged()) {
                    it.consume()
                }
            }
        }
    } while (event.changes.any { it.pressed })
}
