package com.lorlenor.app.ui.pattern

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import com.lorlenor.shared.domain.model.ReaderRuler
import kotlin.math.roundToInt

/**
 * Alpha 0x66, about 40%, lets the pattern show through the ruler.
 */
private val RulerHColor = Color(0x66D4FF00)
private val RulerVColor = Color(0x66FF1744)

// Top-left of a horizontal ruler's hit strip, centered on the ruler line.
private fun rulerHitOffsetVertical(
    layout: ScaledPageLayout,
    centerY: Float,
    thicknessPx: Int,
    density: Density,
): IntOffset =
    IntOffset(
        x = layout.left.roundToInt(),
        y = (centerY - thicknessPx / 2f).roundToInt(),
    )

// Top-left of a vertical ruler's hit strip, centered on the ruler line.
private fun rulerHitOffsetHorizontal(
    centerX: Float,
    thicknessPx: Int,
    layout: ScaledPageLayout,
    density: Density,
): IntOffset =
    IntOffset(
        x = (centerX - thicknessPx / 2f).roundToInt(),
        y = layout.top.roundToInt(),
    )

internal fun rulerCanvasOverlayDraw(
    rulers: List<ReaderRuler>,
    thicknessPx: Float,
    canvas: DrawScope,
) {
    val w = canvas.size.width
    val h = canvas.size.height
    // Nothing is drawn until the canvas has a real size.
    if (w <= 0f || h <= 0f) return
    for (ruler in rulers) {
        val color = if (ruler.isHorizontal) RulerHColor else RulerVColor
        if (ruler.isHorizontal) {
            // positionNorm is a fraction of canvas height, so 0.25 on an 800 px canvas draws at y
            // = 200.
            val y = ruler.positionNorm * h
            canvas.drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(w, y),
                strokeWidth = thicknessPx,
            )
            if (ruler.pinned) {
                // Outline sits 1 px outside the line on each side; with thickness 6 the rect
                // starts at y - 4 and is 8 tall.
                canvas.drawRect(
                    color = Color.White.copy(alpha = 0.7f),
                    topLeft = Offset(0f, y - thicknessPx / 2f - 1f),
                    size = Size(w, thicknessPx + 2f),
                    style = Stroke(width = 2f),
                )
            }
        } else {
            val x = ruler.positionNorm * w
            canvas.drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, h),
                strokeWidth = thicknessPx,
            )
            if (ruler.pinned) {
                canvas.drawRect(
                    color = Color.White.copy(alpha = 0.7f),
                    topLeft = Offset(x - thicknessPx / 2f - 1f, 0f),
                    size = Size(thicknessPx + 2f, h),
                    style = Stroke(width = 2f),
                )
            }
        }
    }
}

/**
 * Invisible touch target laid over one ruler, sized to span the page along the ruler's length.
 */
@Composable
private fun RulerHitStrip(
    ruler: ReaderRuler,
    layout: ScaledPageLayout,
    density: Density,
    onLongPress: () -> Unit,
    onDrag: (Float) -> Unit,
) {
    val thicknessPx = with(density) { RulerHitThickness.roundToPx() }
    val position =
        if (ruler.isHorizontal) {
            // Position is in the parent's coordinates, offset by the page's top-left, unlike the
            // canvas drawing, which is relative to the canvas.
            layout.top + ruler.positionNorm * layout.height
        } else {
            layout.left + ruler.positionNorm * layout.width
        }
    // Pinned rulers only react to long press; unpinned ones can be dragged.
    val gestureModifier =
        if (ruler.pinned) {
            Modifier.pointerInput(ruler.id) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                )
            }
        } else {
            // Keyed on layout as well as id, so the drag handler restarts after a resize and
            // divides by the current page size rather than a stale one.
            Modifier.pointerInput(ruler.id, layout) {
                detectDragGestures(
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (ruler.isHorizontal) {
                            // Drag is reported as a fraction of page height, e.g. a 30 px drag on
                            // a 600 px page gives 0.05.
                            onDrag(dragAmount.y / layout.height)
                        } else {
                            onDrag(dragAmount.x / layout.width)
                        }
                    },
                )
            }
        }
    // Unpinned rulers get long press here through a second detector; pinned ones already have it
    // in gestureModifier, so each ruler handles long press in exactly one place.
    val longPressModifier =
        if (!ruler.pinned) {
            Modifier.pointerInput(ruler.id) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                )
            }
        } else {
            Modifier
        }
    if (ruler.isHorizontal) {
        Box(
            modifier =
                Modifier
                    .zIndex(3f)
                    .offset { rulerHitOffsetVertical(layout, position, thicknessPx, this) }
                    .width(with(density) { layout.width.toDp() })
                    .height(RulerHitThickness)
                    .then(gestureModifier)
                    .then(longPressModifier),
        )
    } else {
        Box(
            modifier =
                Modifier
                    .zIndex(3f)
                    .offset { rulerHitOffsetHorizontal(position, thicknessPx, layout, this) }
                    .width(RulerHitThickness)
                    .height(with(density) { layout.height.toDp() })
                    .then(gestureModifier)
                    .then(longPressModifier),
        )
    }
}
