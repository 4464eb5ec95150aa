/*
 * Follows one pointer from its first down to release, reading position, layout and callbacks
 * through State holders so that values updated mid-gesture are used. Movement past touch slop
 * starts a drag that reports clamped normalized coordinates on each move. On release, a drag is
 * ended; otherwise a long press fires if the hold lasted long enough.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

import com.lorlenor.shared.platform.currentTimeMillis

/**
 * Combined drag + long-press for a draggable annotation.
 *
 * Uses the Initial pointer pass and consumes the first down event. Once the
 * accumulated movement exceeds the touch slop, the position is tracked in
 * normalized page coordinates.
 */
internal suspend fun AwaitPointerEventScope.awaitDraggableAnnotationGesture(
    latestNorm: State<Pair<Float, Float>>,
    onDragEndRef: State<(Float, Float) -> Unit>,
    onLongPressRef: State<() -> Unit>,
    layoutRef: State<ScaledPageLayout>,
    onDragRef: State<(Float, Float) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.consume()

    var curX = latestNorm.value.first
    var curY = latestNorm.value.second
    val touchSlop = viewConfiguration.touchSlop
    val longPressMs = viewConfiguration.longPressTimeoutMillis
    val downMs = currentTimeMillis()
    var accum = Offset.Zero
    var dragging = false

    drag(down.id) { change ->
        val delta = change.positionChange()
        if (delta == Offset.Zero) return@drag
        change.consume()
        accum += delta
        // Slop is tested on the summed movement, so small steps add up; once set, dragging stays
        // true.
        if (!dragging && accum.getDistance() > touchSlop) {
            dragging = true
        }
        if (dragging) {
            val layout = layoutRef.value
            if (layout.width > 0 && layout.height > 0) {
                // Pixel delta divided by page size gives a normalized step: with width 400, a
                // delta.x of 20 adds 0.05; the zero-size check prevents division by zero.
                curX = (curX + delta.x / layout.width).coerceIn(0f, 1f)
                curY = (curY + delta.y / layout.height).coerceIn(0f, 1f)
                onDragRef.value(curX, curY)
            }
        }
    }

    // Measured only at release, so a long press fires after lifting and never after a drag.
    val longPressDuration = currentTimeMillis() - downMs
    when {
        dragging -> onDragEndRef.value(curX, curY)
        longPressDuration >= longPressMs -> onLongPressRef.value()
    }
}
