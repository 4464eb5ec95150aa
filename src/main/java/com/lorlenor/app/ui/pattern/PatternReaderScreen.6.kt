package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlenor.shared.domain.model.ReaderRuler
import kotlin.math.abs
import kotlin.math.roundToInt

private val RulerThickness: Dp = 6.dp
private val CropSelectionFill = Color(0x3300BCD4)
private val CropSelectionStroke = Color(0xFF00BCD4)

// Text annotation placed at a normalized page position. onDrag reports
// positions while dragging, onDragEnd the final one, onLongPress a press
// that never turned into a drag.
@Composable
private fun DraggableAnnotationText(
    text: String,
    colorArgb: Int,
    fontSize: Float,
    annotationId: String,
    xNorm: Float,
    yNorm: Float,
    pageSize: IntSize,
    viewportLayout: ScaledPageLayout?,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: (Float, Float) -> Unit,
    onLongPress: () -> Unit,
) {
    val density = LocalDensity.current
    // Pad the label's bounding box on every side (28 px converted to dp)
    // so even short labels are large enough to grab reliably.
    val touchSlop = with(density) { 28f.toDp() }
    // Latest values via rememberUpdatedState so the gesture lambda
    // (which runs deep inside pointerInput's awaitEachGesture block,
    // keyed on the annotation id) reads the freshest position when
    // the drag ends, and the freshest layout for accurate screen→
    // page-coordinate translation.
    val latestNorm by rememberUpdatedState(xNorm to yNorm)
    val viewportLayoutState by rememberUpdatedState(viewportLayout)
    val onDragState by rememberUpdatedState(onDrag)
    val onDragEndState by rememberUpdatedState(onDragEnd)
    val onLongPressState by rememberUpdatedState(onLongPress)
    Text(
        text = text,
        color = Color(colorArgb),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .offset {
                // The offset lambda is read at placement time, so position changes move the label
                // without recomposing it. For example, xNorm 0.25 on an 800 px wide page places it
                // at x = 200 px.
                IntOffset(
                    (pageSize.width * xNorm).roundToInt(),
                    (pageSize.height * yNorm).roundToInt(),
                )
            }
            .padding(touchSlop)
            .pointerInput(annotationId) {
                awaitEachGesture {
                    // requireUnconsumed = false still starts a gesture when another handler
                    // already consumed the down. Consuming it tells handlers that check
                    // consumption to skip it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    var dragging = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed. If it vanishes or
                        // lifts, the gesture ends.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null || !change.pressed) {
                            if (dragging) {
                                // Push the captured position on commit.
                                onDragEndState(latestNorm.first, latestNorm.second)
                                // change is null when the pointer left the event, hence the safe
                                // call.
                                change?.consume()
                            } else {
                                // Released without ever exceeding touch slop —
                                // treat as a long-press equivalent.
                                onLongPressState()
                            }
                            // Returning ends this gesture only; awaitEachGesture then waits for
                            // the next down.
                            return@awaitEachGesture
                        }
                        val delta = change.position - down.position
                        // touchSlop is 28 px turned into dp, so toPx gives back 28 px. Dragging
                        // starts once the finger has moved more than 28 px on either axis, and it
                        // stays on until release.
                        if (!dragging && (abs(delta.x) > touchSlop.toPx() ||
                                abs(delta.y) > touchSlop.toPx())
                        ) {
                            dragging = true
                        }
                        if (dragging) {
                            // Scale the screen-space drag by the layout's
                            // scale when one is known, otherwise by the
                            // page size, and keep the result on the page.
                            val layout = viewportLayoutState
                            // A missing or non-positive scale falls back to the page size, floored
                            // at 1 so the division is never by zero.
                            val safeWidth = layout?.scale
                                ?.takeIf { it > 0f } ?: pageSize.width.toFloat().coerceAtLeast(1f)
                            val safeHeight = layout?.scale
                                ?.takeIf { it > 0f } ?: pageSize.height.toFloat().coerceAtLeast(1f)
                            // delta is measured from the down position. For example, 0.5 + 100 /
                            // 1000 gives 0.6 with no layout; coerceIn keeps it within 0..1.
                            val newX = (latestNorm.first + delta.x / safeWidth).coerceIn(0f, 1f)
                            val newY = (latestNorm.second + delta.y / safeHeight).coerceIn(0f, 1f)
                            onDragState(newX, newY)
                            change.consume()
                        }
                    }
                }
            },
    )
}

@Composable
private fun CropSelectionOverlay(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    pageSize: IntSize,
    density: androidx.compose.ui.unit.Density,
) {
    // The Canvas is sized to the page, so the draw-scope size matches page pixels and the
    // normalized edges scale directly. left 0.1 and right 0.6 on 1000 px give x 100 and w 500.
    val pageWidthDp = with(density) { pageSize.width.toDp() }
    val pageHeightDp = with(density) { pageSize.height.toDp() }
    Canvas(
        modifier = Modifier
            .width(pageWidthDp)
            .height(pageHeightDp),
    ) {
        val x = size.width * left
        val y = size.height * top
        val w = size.width * (right - left)
        val h = size.height * (bottom - top)
        drawRect(
            color = CropSelectionFill,
            topLeft = Offset(x, y),
            size = Size(w, h),
        )
        // Drawn after the fill so the outline sits on top.
        drawRect(
            color = CropSelectionStroke,
            topLeft = Offset(x, y),
            size = Size(w, h),
            style = Stroke(width = 3f),
        )
    }
}

@Composable
private fun RulerCanvasOverlay(
    rulers: List<ReaderRuler>,
    pageSize: IntSize,
    density: androidx.compose.ui.unit.Density,
) {
    // Converted once here, outside the draw lambda.
    val rulerThicknessPx = with(density) { RulerThickness.toPx() }
    val pageWidthDp = with(density) { pageSize.width.toDp() }
    val pageHeightDp = with(density) { pageSize.height.toDp() }
    Canvas(
        modifier = Modifier
            .width(pageWidthDp)
            .height(pageHeightDp),
    ) {
        drawRulerLines(rulers, rulerThicknessPx, this)
    }
}
