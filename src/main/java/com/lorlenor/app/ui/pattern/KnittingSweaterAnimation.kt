package com.lorlenor.app.ui.pattern

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private val YarnCoral = Color(0xFFE8917A)
private val YarnCoralDeep = Color(0xFFD07060)
private val YarnCream = Color(0xFFFFF3E0)
private val OutlineInk = Color(0xFF5C3A32)
private val NeedleGold = Color(0xFFF0B429)
private val GhostStitch = Color(0x22000000)

/**
 * Row-by-row vector knitting animation. A simple sweater (body + sleeves + neckline) has rows of
 * knit "V" stitches revealed bottom-up across the body as the progress animation advances, with a
 * needle and a bobbing yarn tail at the working edge driven by a faster stitch animation.
 */
@Composable
fun KnittingSweaterAnimation(modifier: Modifier = Modifier, size: Dp = 140.dp) {
    val transition = rememberInfiniteTransition(label = "knitSweater")
    // One full knit takes 5200 ms, about 289 ms per row. Restart snaps back to an empty sweater.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Restart),
        label = "progress",
    )
    // Runs about 12 times per progress cycle, driving the yarn-tail bob between -2 and +2 sweater
    // units.
    val stitchPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(420, easing = LinearEasing), RepeatMode.Restart),
        label = "stitch",
    )

    Canvas(modifier = modifier.size(size)) {
        drawKnittingSweater(progress, stitchPhase)
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawKnittingSweater(progress: Float, stitchPhase: Float) {
    val w = size.width
    val h = size.height

    // ---- Geometry: a sweater occupying most of the canvas, centered ----
    val scale = minOf(w, h)
    val cx = w / 2f
    val scaleX = scale / 100f          // sweater coords span 0..100
    val scaleY = scale / 100f

    // Sweater coordinates are scaled by the smaller canvas side and centered horizontally, so the
    // shape keeps its aspect ratio.
    fun x(v: Float) = (v - 50f) * scaleX + cx
    fun y(v: Float) = h * 0.08f + v * scaleY * 1.05f

    // Outline silhouette: body + two angled sleeves + crew neckline. Built as one closed path so it
    // can be stroked (outline) and later clipped into for the row fill.
    val sweater = Path().apply {
        // Neckline dip at top-center
        moveTo(x(42f), y(18f))
        // This curve bottoms out at (18 + 2·26 + 18) / 4 = 22, the same level as bodyTop.
        quadraticBezierTo(x(50f), y(26f), x(58f), y(18f))
        // Right shoulder / sleeve
        lineTo(x(68f), y(22f))
        lineTo(x(86f), y(30f))
        lineTo(x(82f), y(42f))
        lineTo(x(68f), y(36f))
        // Right side down to hem
        lineTo(x(68f), y(96f))
        quadraticBezierTo(x(50f), y(100f), x(32f), y(96f))
        // Left side up
        lineTo(x(32f), y(36f))
        lineTo(x(18f), y(42f))
        lineTo(x(14f), y(30f))
        lineTo(x(32f), y(22f))
        close()
    }

    val bodyTop = y(22f)
    // The hem curve runs from y 96 with control y 100, so its lowest point is (96 + 2·100 + 96) /
    // 4 = 98; bodyBottom sits exactly on the hem.
    val bodyBottom = y(98f)
    // Clamped to 1 so rowHeight stays positive on a zero-size canvas.
    val bodyHeight = (bodyBottom - bodyTop).coerceAtLeast(1f)
    val totalRows = 18
    val rowHeight = bodyHeight / totalRows

    // How many rows are "knitted" yet at this progress (bottom-up). The row currently being drawn
    // is partially revealed to match the needle position.
    val rowsDone = (progress * totalRows).coerceIn(0f, totalRows.toFloat())
    val fullRows = rowsDone.toInt().coerceIn(0, totalRows)
    val partial = (rowsDone - fullRows).coerceIn(0f, 1f)

    // Faint unstitched-body guide so the silhouette reads even before any stitches appear.
    drawPath(sweater, color = YarnCream.copy(alpha = 0.55f))
    drawPath(
        sweater,
        color = OutlineInk.copy(alpha = 0.18f),
        style = Stroke(width = scaleX * 1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )

    // ---- Knitted region ----
    // Everything below the moving frontier is clipped to the filled band; inside it the coral body,
    // a shading band and the stitch rows are drawn, each clipped to the sweater silhouette.
    // Filled (knitted) band: from the frontier down to the bottom of the body.
    val filledTop = bodyBottom - fullRows * rowHeight - partial * rowHeight
    val filledRect = androidx.compose.ui.graphics.Path().apply {
        addRect(androidx.compose.ui.geometry.Rect(0f, filledTop, w, bodyBottom + 2f))
    }

    // The clip rect reaches 2 px below bodyBottom so the hem fill is not cut off at the clip edge.
    withTransform({ clipPath(filledRect, androidx.compose.ui.graphics.ClipOp.Intersect) }) {
        drawPath(sweater, color = YarnCoral)
        // A slim shading band right of center for a tiny bit of dimension.
        withTransform({ clipPath(sweater, androidx.compose.ui.graphics.ClipOp.Intersect) }) {
            drawRect(
                color = YarnCoralDeep.copy(alpha = 0.22f),
                topLeft = Offset(cx, bodyTop),
                size = Size(w * 0.28f, bodyHeight),
            )
        }

        // ---- Draw the row stitches (zig-zag rows) for every fully-knitted row ----
        withTransform({ clipPath(sweater, androidx.compose.ui.graphics.ClipOp.Intersect) }) {
            // Fully knitted rows (bottom-up index i from 0..fullRows-1).
            for (i in 0 until fullRows) {
                // Each row is centered 0.55 of a row above its lower edge. With rowHeight 10, row
                // 0 sits 5.5 px above bodyBottom.
                val rowY = bodyBottom - (i + 0.55f) * rowHeight
                drawKnitRow(rowY, left = x(18f), right = x(82f), rowIndex = i,
                    stroke = scaleX * 1.35f, color = OutlineInk.copy(alpha = 0.28f))
            }
            // Partially knitted frontier row, drawn only up to `partial` of its width.
            if (fullRows < totalRows && partial > 0.02f) {
                // The partial > 0.02 gate keeps the needle and yarn tail from appearing for a
                // sliver-width row.
                val i = fullRows
                val rowY = bodyBottom - (i + 0.55f) * rowHeight
                // Frontier and ghost rows span 22..78, narrower than the 18..82 of full rows,
                // which rely on the silhouette clip to trim them.
                val l = x(22f)
                val r = x(78f)
                val revealedRight = l + (r - l) * partial
                drawKnitRow(rowY, left = l, right = revealedRight, rowIndex = i,
                    stroke = scaleX * 1.5f, color = OutlineInk.copy(alpha = 0.38f))
                // Needle tip at the frontier's working end.
                val tipX = revealedRight
                val tipY = rowY
                drawLine(
                    color = NeedleGold,
                    start = Offset(tipX - 10f * scaleX, tipY - 14f * scaleX),
                    end = Offset(tipX + 2f * scaleX, tipY + 2f * scaleX),
                    strokeWidth = scaleX * 2.4f,
                    cap = StrokeCap.Round,
                )
                // The needle head sits on the needle line's upper end.
                drawCircle(color = NeedleGold, radius = scaleX * 2.2f, center = Offset(tipX - 10f * scaleX, tipY - 14f * scaleX))
                // Bobbing/stitch phase so the needle feels like it's actually working.
                val bob = (stitchPhase - 0.5f) * 4f * scaleX
                // Yarn tail hanging from the working edge.
                drawLine(
                    color = YarnCoralDeep,
                    start = Offset(tipX, tipY),
                    end = Offset(tipX + 16f * scaleX + bob, tipY - 8f * scaleX),
                    strokeWidth = scaleX * 2.0f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    // Redraw the outline on top so silhouette edges stay crisp over the fill.
    drawPath(
        sweater,
        color = OutlineInk.copy(alpha = 0.55f),
        style = Stroke(width = scaleX * 2.0f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )

    // Ghost stitches for not-yet-knitted rows (above the frontier) so the body still reads as "a knit".
    if (fullRows < totalRows) {
        withTransform({ clipPath(sweater, androidx.compose.ui.graphics.ClipOp.Intersect) }) {
            withTransform({ clipRect(left = 0f, top = bodyTop, right = w, bottom = filledTop) }) {
                // The frontier row also gets ghost stitches, but only the part above filledTop
                // shows. Once partial passes 0.55, that ghost row is fully hidden.
                for (i in (fullRows) until totalRows) {
                    val rowY = bodyBottom - (i + 0.55f) * rowHeight
                    drawKnitRow(rowY, left = x(22f), right = x(78f), rowIndex = i,
                        stroke = scaleX * 1.1f, color = GhostStitch)
                }
            }
        }
    }
}

/**
 * Draws one knit row as a sawtooth of "V" stitches between [left] and [right] at vertical [y].
 * Odd rows are shifted by part of a stitch so rows interlace.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawKnitRow(
    y: Float,
    left: Float,
    right: Float,
    rowIndex: Int,
    stroke: Float,
    color: Color,
) {
    // Spans under two stroke widths draw nothing.
    if (right - left < stroke * 2f) return
    // The span is split into about 11 stitches, but never narrower than 3 strokes so the V's don't
    // merge. For the frontier row the span grows with partial, so its stitches widen as it
    // reveals.
    val stitchWidth = ((right - left) / 11f).coerceAtLeast(stroke * 3f)
    val topY = y - stroke * 1.6f
    val midY = y + stroke * 1.2f
    // Odd rows start 0.35 of a stitch later so their V's sit between the V's of neighbouring rows.
    val rowOffset = if (rowIndex % 2 == 1) stitchWidth * 0.35f else 0f
    var x = left + stitchWidth * 0.35f + rowOffset
    // Each V spans 0.70 of a stitch width. Stopping 0.2 stitch short of right keeps the last V
    // roughly inside the span.
    while (x < right - stitchWidth * 0.2f) {
        // Draw a single V stitch: up-left to down-mid to up-right.
        drawLine(color, Offset(x, topY), Offset(x + stitchWidth * 0.35f, midY), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(x + stitchWidth * 0.35f, midY), Offset(x + stitchWidth * 0.70f, topY), strokeWidth = stroke, cap = StrokeCap.Round)
        x += stitchWidth
    }
}
