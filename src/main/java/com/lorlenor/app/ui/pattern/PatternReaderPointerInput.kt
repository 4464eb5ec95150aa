/*
 * Handles touch on the pattern reader, one gesture at a time: it waits for a first unconsumed
 * down, then reads pointer events until the first finger lifts or an event arrives already partly
 * consumed. Movement is summed until zoom or pan passes touch slop, and the gesture then becomes
 * either a crop drag or a zoom-and-pan. Results go only into the passed state holders: scale and
 * pan, crop drag points, and on release either a pending crop rectangle or a pending tap with a
 * cleared note draft. Page-normalised points come from scaledPageLayoutInViewport and
 * viewportToPageNorm, rebuilt from the current scale, pan and viewport each time.
 */
package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Touch handling for the pattern reader: pinch zoom, pan, crop drawing,
 * and tap-to-annotate.
 */
internal suspend fun PointerInputScope.patternReaderPointerInput(
    pdfPageSize: Size,
    projectMode: Boolean,
    cropModeState: State<Boolean>,
    viewportSize: MutableState<IntSize>,
    scaleState: MutableFloatState,
    panOffsetState: MutableState<Offset>,
    cropDragStartState: MutableState<Offset?>,
    cropDragEndState: MutableState<Offset?>,
    pendingCropState: MutableState<CropNormRect?>,
    annotateModeState: State<Boolean>,
    pendingTapState: MutableState<Offset?>,
    noteDraftState: MutableState<String>,
) {
    awaitEachGesture {
        // A down that another handler already consumed does not start a gesture here.
        val down = awaitFirstDown(requireUnconsumed = true)
        val initialDownPos = down.position
        var hasGesture = false
        var isDrawingCrop = false
        val touchSlop = viewConfiguration.touchSlop
        // Only the first finger is tracked, so lifting it ends the gesture even while other
        // fingers stay down.
        val pointerId = down.id
        var accumZoom = 1f
        var accumPan = Offset.Zero
        var pointerEvent = awaitPointerEvent()

        while (true) {
            // If another handler consumed any change in this event, nothing here reacts and the
            // gesture ends below.
            val anyConsumed = pointerEvent.changes.any { it.isConsumed }
            if (!anyConsumed) {
                val zoom = pointerEvent.calculateZoom()
                val pan = pointerEvent.calculatePan()
                val pressedCount = pointerEvent.changes.count { it.pressed }

                // Until past touch slop, accumulate zoom and pan to decide whether this is a gesture.
                if (!hasGesture) {
                    accumZoom *= zoom
                    accumPan += pan
                    val centroidSize = pointerEvent.calculateCentroidSize(useCurrent = false)
                    // Turns the relative zoom into pixels so it can be compared with touch slop
                    // like the pan: accumZoom 1.1 with a centroid size of 100 px gives 10 px.
                    val zoomImpact = abs(1f - accumZoom) * centroidSize
                    val panImpact = accumPan.getDistance()
                    if (zoomImpact > touchSlop || panImpact > touchSlop) {
                        hasGesture = true
                        // In crop mode, a single-finger drag without zoom starts drawing the crop.
                        if (cropModeState.value && pressedCount <= 1 && zoomImpact <= touchSlop) {
                            isDrawingCrop = true
                            val layout = scaledPageLayoutInViewport(
                                pdfPageSize = pdfPageSize,
                                viewportSize = viewportSize.value,
                                scale = scaleState.floatValue,
                                pan = panOffsetState.value,
                            )
                            if (layout != null) {
                                val startNorm = viewportToPageNorm(initialDownPos, layout)
                                // If there is no layout or the point lies off the page, the drag
                                // points keep their earlier values while crop drawing still goes
                                // on.
                                if (startNorm != null) {
                                    cropDragStartState.value = startNorm
                                    cropDragEndState.value = startNorm
                                }
                            }
                        }
                    }
                }

                if (hasGesture) {
                    // Once a second finger lands or crop mode is turned off, the else branch
                    // clears isDrawingCrop, so the rest of this gesture only zooms and pans.
                    if (isDrawingCrop && cropModeState.value && pressedCount <= 1) {
                        val layout = scaledPageLayoutInViewport(
                            pdfPageSize = pdfPageSize,
                            viewportSize = viewportSize.value,
                            scale = scaleState.floatValue,
                            pan = panOffsetState.value,
                        )
                        // Follows the tracked finger and falls back to the first change only if
                        // that finger is missing from this event.
                        val activePosition =
                            pointerEvent.changes.firstOrNull { it.id == pointerId }?.position
                                ?: pointerEvent.changes.firstOrNull()?.position
                        if (layout != null && activePosition != null) {
                            val endNorm = viewportToPageNorm(activePosition, layout)
                            if (endNorm != null) {
                                cropDragEndState.value = endNorm
                            }
                        }
                        pointerEvent.changes.forEach { it.consume() }
                    } else {
                        isDrawingCrop = false
                        // Otherwise zoom and pan the page.
                        scaleState.floatValue = (scaleState.floatValue * zoom).coerceIn(0.5f, 4f)
                        // The pan is added in viewport pixels, not page-normalised units.
                        panOffsetState.value = panOffsetState.value + pan
                        pointerEvent.changes.forEach { it.consume() }
                    }
                }
            }

            // The loop ends when the tracked finger is no longer pressed or the event was consumed
            // elsewhere.
            val allUp = anyConsumed || pointerEvent.changes.none { it.id == pointerId && it.pressed }
            if (allUp) break
            pointerEvent = awaitPointerEvent()
        }

        // A crop is kept only if drawing was still active at release and crop mode is still on.
        if (isDrawingCrop && cropModeState.value) {
            val startNorm = cropDragStartState.value
            val endNorm = cropDragEndState.value
            if (startNorm != null && endNorm != null) {
                // Sorting the corners makes any drag direction give a valid rectangle: start (0.6,
                // 0.2) and end (0.3, 0.5) give left 0.3, top 0.2, right 0.6, bottom 0.5.
                val left = minOf(startNorm.x, endNorm.x)
                val top = minOf(startNorm.y, endNorm.y)
                val right = maxOf(startNorm.x, endNorm.x)
                val bottom = maxOf(startNorm.y, endNorm.y)
                // Rectangles narrower or shorter than 0.02 of the page are dropped, and
                // pendingCropState keeps its earlier value.
                if (right - left >= 0.02f && bottom - top >= 0.02f) {
                    pendingCropState.value = CropNormRect(left, top, right, bottom)
                }
            }
        } else if (projectMode && annotateModeState.value && !hasGesture) {
            val layout = scaledPageLayoutInViewport(
                pdfPageSize = pdfPageSize,
                viewportSize = viewportSize.value,
                scale = scaleState.floatValue,
                pan = panOffsetState.value,
            )
            if (layout != null) {
                val norm = viewportToPageNorm(initialDownPos, layout)
                if (norm != null) {
                    pendingTapState.value = norm
                    // Each new tap point starts with an empty note draft.
                    noteDraftState.value = ""
                }
            }
        }
    }
}
