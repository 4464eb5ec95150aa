/*
 * Draws a yarn-themed logo on a Compose Canvas in one of two modes: a multicolored one with filled
 * shapes under ink outlines, or a single-color version made only of outlines in `color`. All shape
 * coordinates are in grid units. One transform scales them by the canvas size over 100 about the
 * canvas center, and a small extension draws each straight segment with round caps. Within each
 * branch, the draw order sets what overlaps: shapes drawn later paint over earlier ones.
 */
package com.lorlenor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Yarn mark — a colorful yarn ball with two crossed knitting needles and a yarn bundle,
 * drawn on a 100x100 grid scaled to the canvas size.
 */

private val LogoGreenLight = Color(0xFFA5D6A7)
/**
 * Palette for the colorful branch only; the monochrome branch draws everything in the `color`
 * parameter.
 */
private val LogoGreen = Color(0xFF6ABF69)
private val LogoGreenDark = Color(0xFF4A9460)
private val LogoInk = Color(0xFF245C3A)
private val LogoGold = Color(0xFFF0B429)
private val LogoGoldDark = Color(0xFFD49A15)
private val LogoCoral = Color(0xFFE8917A)
private val LogoCoralDark = Color(0xFFD07060)
private val LogoCream = Color(0xFFFFF3E0)

@Composable
fun LorleNorLogo(
    modifier: Modifier = Modifier,
    logoSize: Dp = 48.dp,
    color: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Dp = 2.dp,
    colorful: Boolean = true,
) {
    // `size(logoSize)` is chained after the caller's modifier, so the logo keeps this fixed size
    // after whatever the caller set.
    Canvas(modifier.size(logoSize)) {
        // The width is converted to pixels before the scale transform, so every stroke is scaled
        // again by it. For example, a 96px canvas scales by 0.96.
        val sw = strokeWidth.toPx()
        // One shared round-cap, round-join stroke style for every outlined shape in both branches.
        val outline = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        withTransform({ scale(size.width / 100f, size.height / 100f, pivot = center) }) {
            val cx = 30f
            val cy = 52f
            val r = 18f

            // Fills are drawn before the ink outlines so the outlines stay visible; `color` is
            // ignored in this branch.
            if (colorful) {
                // Yarn blob
                drawCircle(LogoGreenLight, r, Offset(cx, cy))
                drawCircle(LogoGreen, r * 0.72f, Offset(cx + 4f, cy - 1f))
                drawCircle(LogoGreenDark, r * 0.42f, Offset(cx - 5f, cy + 3f))

                // Yarn wrap lines on the blob
                for (i in 0..4) {
                    // Spreads five lines evenly over 70% of the radius above and below the center.
                    // With r = 18 the step is 6.3, so y runs from 39.4 to 64.6.
                    val y = cy - r * 0.7f + i * (r * 1.4f / 4f)
                    // The sine peaks at i = 2, so the half-width goes 9.9, about 14.4, 16.2, about
                    // 14.4, 9.9, which is widest across the middle.
                    val halfW = r * (0.55f + 0.35f * sin(i * PI.toFloat() / 4f))
                    // The end y is `y * 0.98 + 1`, which tilts each line slightly: y = 39.4 ends
                    // at about 39.61 and y = 64.6 at about 64.31.
                    strokeLine(sw, LogoInk, cx - halfW, y, cx + halfW, y * 0.98f + 1f, sw * 0.7f)
                }

                // Knitting needles through the yarn
                strokeLine(sw, LogoInk, cx - 6f, cy - 14f, cx - 4f, cy + 14f, sw * 0.55f)
                strokeLine(sw, LogoInk, cx + 5f, cy - 13f, cx + 7f, cy + 13f, sw * 0.55f)
                // The rim is drawn after the wrap lines and small needles so it sits on top of
                // their ends.
                drawCircle(LogoInk, r, Offset(cx, cy), style = outline)

                // Yarn tail flying off
                val tail = Path().apply {
                    // The tail starts at y = 68, two units inside the bottom of the ball, so it
                    // appears to come out of it.
                    moveTo(cx - 10f, cy + r - 2f)
                    lineTo(cx - 16f, cy + r + 8f)
                    lineTo(cx - 12f, cy + r + 14f)
                    lineTo(cx - 20f, cy + r + 18f)
                }
                drawPath(tail, LogoCoral, style = outline)

                // Crossed knitting needles — gold and dark gold, with outlined end caps
                strokeLine(sw, LogoGold, 18f, 18f, 58f, 78f, sw * 1.35f)
                strokeLine(sw, LogoGoldDark, 52f, 16f, 22f, 78f, sw * 1.35f)
                drawCircle(LogoGold, 3.6f, Offset(16f, 16f))
                drawCircle(LogoGoldDark, 3.6f, Offset(54f, 14f))
                drawCircle(LogoInk, 3.6f, Offset(16f, 16f), style = outline)
                drawCircle(LogoInk, 3.6f, Offset(54f, 14f), style = outline)

                // Yarn bundle — coral body with a darker side and a cream top
                val bx = 62f
                // The body spans x 62 to 88 and y 38 to 76; the top oval covers y 34 to 44.
                val by = 34f
                val bw = 26f
                val bh = 42f
                drawRoundRect(
                    LogoCoral,
                    topLeft = Offset(bx, by + 4f),
                    size = Size(bw, bh - 4f),
                    cornerRadius = CornerRadius(4f, 4f),
                )
                // The darker side starts at x 76.3 (55% across) and runs 11.7 units to the right
                // edge at 88.
                drawRoundRect(
                    LogoCoralDark,
                    topLeft = Offset(bx + bw * 0.55f, by + 4f),
                    size = Size(bw * 0.45f, bh - 4f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
                // The oval comes after both body fills so the cream top overlaps them.
                drawOval(
                    LogoCream,
                    topLeft = Offset(bx, by),
                    size = Size(bw, 10f),
                )
                drawRoundRect(
                    LogoInk,
                    topLeft = Offset(bx, by + 4f),
                    size = Size(bw, bh - 4f),
                    cornerRadius = CornerRadius(4f, 4f),
                    style = outline,
                )
                drawOval(
                    LogoInk,
                    topLeft = Offset(bx, by),
                    size = Size(bw, 10f),
                    style = outline,
                )
                // Band lines fall at y 48.5, 55, 61.5, 68 and 74.5, all above the bottom edge at
                // 76. Each is inset 3 units from both sides.
                for (i in 1..5) {
                    val y = by + 8f + i * 6.5f
                    strokeLine(sw, LogoInk, bx + 3f, y, bx + bw - 3f, y, sw * 0.65f)
                }
            } else {
                // Monochrome version
                drawCircle(color, r, Offset(cx, cy), style = outline)
                for (i in 0..4) {
                    val y = cy - r * 0.7f + i * (r * 1.4f / 4f)
                    val halfW = r * (0.55f + 0.35f * sin(i * PI.toFloat() / 4f))
                    strokeLine(sw, color, cx - halfW, y, cx + halfW, y * 0.98f + 1f, sw * 0.85f)
                }
                strokeLine(sw, color, cx - 6f, cy - 14f, cx - 4f, cy + 14f, sw * 0.7f)
                strokeLine(sw, color, cx + 5f, cy - 13f, cx + 7f, cy + 13f, sw * 0.7f)
                val tail = Path().apply {
                    moveTo(cx - 10f, cy + r - 2f)
                    lineTo(cx - 16f, cy + r + 8f)
                    lineTo(cx - 12f, cy + r + 14f)
                    lineTo(cx - 20f, cy + r + 18f)
                }
                drawPath(tail, color, style = outline)

                strokeLine(sw, color, 18f, 18f, 58f, 78f, sw * 1.2f)
                drawCircle(color, 3.2f, Offset(16f, 16f), style = outline)
                strokeLine(sw, color, 52f, 16f, 22f, 78f, sw * 1.2f)
                drawCircle(color, 3.2f, Offset(54f, 14f), style = outline)

                val bx = 62f
                val by = 34f
                val bw = 26f
                val bh = 42f
                drawRoundRect(
                    color,
                    topLeft = Offset(bx, by + 4f),
                    size = Size(bw, bh - 4f),
                    cornerRadius = CornerRadius(4f, 4f),
                    style = outline,
                )
                drawOval(color, topLeft = Offset(bx, by), size = Size(bw, 10f), style = outline)
                for (i in 1..5) {
                    val y = by + 8f + i * 6.5f
                    strokeLine(sw, color, bx + 3f, y, bx + bw - 3f, y, sw * 0.8f)
                }
            }
        }
    }
}

/**
 * Draws one round-capped segment in the current transform; `width` defaults to `sw` when omitted.
 */
private fun DrawScope.strokeLine(
    sw: Float,
    color: Color,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    width: Float = sw,
) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = width, cap = StrokeCap.Round)
}
