/*
 * Interprets one-finger gestures over a crop editor whose edge insets are stored as fractions of
 * the layout size, with right and bottom measured inward from the far edges. The target is chosen
 * once, at the first down: a crop corner takes precedence over a text marker, and either is then
 * dragged. A press on neither that stays within touch slop and ends with a pointer up becomes a
 * normalized tap stored in pendingTap, and textDraft is cleared.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

private fun isNear(pos: Offset, handleHitPx: Float, x: Float, y: Float): Boolean =
    hypot((pos.x - x).toDouble(), (pos.y - y).toDouble()) <= handleHitPx

internal suspend fun PointerInputScope.cropPointerInput(
    crop: CropEditorState,
    handleHitPx: Float,
    pendingTap: MutableState<Offset?>,
    textDraft: MutableState<String>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Clamping to at least one pixel keeps the fraction divisions below from dividing by zero
        // on an unmeasured layout.
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        val l = crop.left * w
        val t = crop.top * h
        // Right is an inset from the far edge. With right = 0.1 and w = 500, the edge sits at x =
        // 450.
        val r = (1f - crop.right) * w
        val b = (1f - crop.bottom) * h
        val pos = down.position
        // The first match wins when handles overlap: top-left 0, top-right 1, bottom-left 2,
        // bottom-right 3.
        val corner = when {
            isNear(pos, handleHitPx, l, t) -> 0
            isNear(pos, handleHitPx, r, t) -> 1
            isNear(pos, handleHitPx, l, b) -> 2
            isNear(pos, handleHitPx, r, b) -> 3
            else -> -1
        }
        // Later markers are tested first, so they win over earlier ones. The hit box reaches 24 px
        // left and up, 220 px right and 64 px down.
        val textIdx = crop.texts.indices.reversed().firstOrNull { i ->
            val m = crop.texts[i]
            val mx = m.nx * w
            val my = m.ny * h
            pos.x in (mx - 24f)..(mx + 220f) && pos.y in (my - 24f)..(my + 64f)
        }

        when {
            corner >= 0 -> {
                var last = pos
                drag(down.id) { ch ->
                    val dx = ch.position.x - last.x
                    val dy = ch.position.y - last.y
                    last = ch.position
                    ch.consume()
                    when (corner) {
                        0 -> {
                            // Pixel deltas become fractions, so 50 px on w = 500 moves left by
                            // 0.1. The clamp keeps left + right within 1 − MinCropFraction.
                            crop.left = (crop.left + dx / w).coerceIn(0f, 1f - crop.right - MinCropFraction)
                            crop.top = (crop.top + dy / h).coerceIn(0f, 1f - crop.bottom - MinCropFraction)
                        }
                        1 -> {
                            // Dragging rightward shrinks the right inset, hence the subtraction.
                            crop.right = (crop.right - dx / w).coerceIn(0f, 1f - crop.left - MinCropFraction)
                            crop.top = (crop.top + dy / h).coerceIn(0f, 1f - crop.bottom - MinCropFraction)
                        }
                        2 -> {
                            crop.left = (crop.left + dx / w).coerceIn(0f, 1f - crop.right - MinCropFraction)
                            crop.bottom = (crop.bottom - dy / h).coerceIn(0f, 1f - crop.top - MinCropFraction)
                        }
                        else -> {
                            crop.right = (crop.right - dx / w).coerceIn(0f, 1f - crop.left - MinCropFraction)
                            crop.bottom = (crop.bottom - dy / h).coerceIn(0f, 1f - crop.top - MinCropFraction)
                        }
                    }
                }
            }
            textIdx != null -> {
                var last = pos
                drag(down.id) { ch ->
                    val dx = ch.position.x - last.x
                    val dy = ch.position.y - last.y
                    last = ch.position
                    ch.consume()
                    val idx = textIdx
                    // The list is replaced rather than mutated. The index captured at down stays
                    // valid because the drag never changes the list's length.
                    crop.texts = crop.texts.mapIndexed { i, m ->
                        if (i != idx) m
                        else m.copy(
                            nx = (m.nx + dx / w).coerceIn(0f, 1f),
                            ny = (m.ny + dy / h).coerceIn(0f, 1f),
                        )
                    }
                }
            }
            else -> {
                val slop = viewConfiguration.touchSlop
                var moved = false
                // drag returns false when the gesture is cancelled, so a cancelled press never
                // becomes a tap.
                val cancelled = !drag(down.id) { ch ->
                    if ((ch.position - pos).getDistance() > slop) moved = true
                    ch.consume()
                }
                if (!cancelled && !moved) {
                    pendingTap.value = Offset(
                        (pos.x / w).coerceIn(0f, 1f),
                        (pos.y / h).coerceIn(0f, 1f),
                    )
                    textDraft.value = ""
                }
            }
        }
    }
}
