/*
 * Runs one crop drag gesture. Each edge state is a fraction of the canvas inset from its own side:
 * left and top from the left and top, right and bottom from the right and bottom. A first down is
 * hit-tested in pixels, and each later move then changes the states that belong to the hit region.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 裁切框拖动手势实现：等待首次按下后识别命中区域，然后进入拖动循环，
 * 实时更新 [left]/[top]/[right]/[bottom] 四个状态值。
 *
 * 命中类型决定拖动行为：四角拖对应两边、边中点拖对应单边、框内部整体平移（钳制到画布内）。
 * 拖动边或角时，选区在该方向上至少保留 0.08 的比例。
 * 未命中任何区域时提前 return，不消费事件。
 */
internal suspend fun AwaitPointerEventScope.awaitCropDrag(
    w: Float,
    h: Float,
    handleHitPx: Float,
    edgeHitPx: Float,
    left: MutableFloatState,
    top: MutableFloatState,
    right: MutableFloatState,
    bottom: MutableFloatState,
) {
    // requireUnconsumed = false lets a down that another handler already consumed still start a
    // crop drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    val lPx = left.floatValue * w
    val tPx = top.floatValue * h
    // The right edge's pixel x is counted back from the full width: w = 1000 and right = 0.2 give
    // 800.
    val rPx = (1f - right.floatValue) * w
    val bPx = (1f - bottom.floatValue) * h
    // When resolveCropHit returns null, the function returns before consuming anything, so the
    // touch stays available to other handlers.
    val hit =
        resolveCropHit(
            down.position.x,
            down.position.y,
            lPx,
            tPx,
            rPx,
            bPx,
            handleHitPx,
            edgeHitPx,
        ) ?: return
    down.consume()
    // drag follows only this pointer id until it lifts, calling the block once per movement.
    drag(down.id) { change ->
        change.consume()
        // The deltas are per event, not measured from the first down, so each update adds only the
        // step since the previous event.
        val dx = change.position.x - change.previousPosition.x
        val dy = change.position.y - change.previousPosition.y
        when (hit) {
            // The cap 1 - right - 0.08 keeps the width at least 0.08. With right = 0.3, left can
            // reach at most 0.62.
            CropHit.CornerTL -> {
                left.floatValue =
                    (left.floatValue + dx / w).coerceIn(
                        0f,
                        1f - right.floatValue - 0.08f,
                    )
                top.floatValue =
                    (top.floatValue + dy / h).coerceIn(
                        0f,
                        1f - bottom.floatValue - 0.08f,
                    )
            }
            CropHit.CornerTR -> {
                // Right is measured inward from the right side, so moving right (positive dx)
                // shrinks it, and dx/w is subtracted.
                right.floatValue =
                    (right.floatValue - dx / w).coerceIn(
                        0f,
                        1f - left.floatValue - 0.08f,
                    )
                top.floatValue =
                    (top.floatValue + dy / h).coerceIn(
                        0f,
                        1f - bottom.floatValue - 0.08f,
                    )
            }
            CropHit.CornerBL -> {
                left.floatValue =
                    (left.floatValue + dx / w).coerceIn(
                        0f,
                        1f - right.floatValue - 0.08f,
                    )
                // Bottom is measured up from the bottom, so a downward dy reduces it.
                bottom.floatValue =
                    (bottom.floatValue - dy / h).coerceIn(
                        0f,
                        1f - top.floatValue - 0.08f,
                    )
            }
            CropHit.CornerBR -> {
                right.floatValue =
                    (right.floatValue - dx / w).coerceIn(
                        0f,
                        1f - left.floatValue - 0.08f,
                    )
                bottom.floatValue =
                    (bottom.floatValue - dy / h).coerceIn(
                        0f,
                        1f - top.floatValue - 0.08f,
                    )
            }
            CropHit.EdgeL ->
                left.floatValue =
                    (left.floatValue + dx / w).coerceIn(
                        0f,
                        1f - right.floatValue - 0.08f,
                    )
            CropHit.EdgeR ->
                right.floatValue =
                    (right.floatValue - dx / w).coerceIn(
                        0f,
                        1f - left.floatValue - 0.08f,
                    )
            CropHit.EdgeT ->
                top.floatValue =
                    (top.floatValue + dy / h).coerceIn(
                        0f,
                        1f - bottom.floatValue - 0.08f,
                    )
            CropHit.EdgeB ->
                bottom.floatValue =
                    (bottom.floatValue - dy / h).coerceIn(
                        0f,
                        1f - top.floatValue - 0.08f,
                    )
            CropHit.Body -> {
                // 平移量限制在 [-left, right] / [-top, bottom] 内，使选区不越出画布
                val nDx = (dx / w).coerceIn(-left.floatValue, right.floatValue)
                val nDy = (dy / h).coerceIn(-top.floatValue, bottom.floatValue)
                // Adding the same amount on one side and subtracting it on the opposite side moves
                // the box while keeping its size unchanged.
                left.floatValue += nDx
                right.floatValue -= nDx
                top.floatValue += nDy
                bottom.floatValue -= nDy
            }
        }
    }
}
