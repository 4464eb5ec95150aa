/*
 * Starts crop-box dragging inside a pointer input scope. It reads the measured canvas size once
 * and does nothing while either dimension is zero or negative. Otherwise it runs awaitCropDrag for
 * each gesture with that width and height, passing the four shared edge states through unchanged.
 */
package com.lorlenor.app.ui.tools

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * 把裁切框拖动手势附加到 [boxSize] 指定的画布尺寸上；尺寸为零时跳过（布局尚未完成）。
 */
internal suspend fun PointerInputScope.cropBoxPointerInput(
    boxSize: MutableState<IntSize>,
    handleHitPx: Float,
    edgeHitPx: Float,
    left: MutableFloatState,
    top: MutableFloatState,
    right: MutableFloatState,
    bottom: MutableFloatState,
) {
    // awaitCropDrag divides by w and h, so a zero size would yield infinite or NaN fractions;
    // returning here avoids that.
    if (boxSize.value.width <= 0 || boxSize.value.height <= 0) return
    // Width and height are read once per call, so every gesture this call handles uses this size.
    val w = boxSize.value.width.toFloat()
    val h = boxSize.value.height.toFloat()
    // awaitEachGesture reruns the block after all pointers lift, so each new touch gets a fresh
    // hit test.
    awaitEachGesture {
        awaitCropDrag(
            w = w,
            h = h,
            handleHitPx = handleHitPx,
            edgeHitPx = edgeHitPx,
            left = left,
            top = top,
            right = right,
            bottom = bottom,
        )
    }
}
