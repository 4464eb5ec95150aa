package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

private const val STROKE = 1.85f
private const val FACET = 1.1f
private const val VIEWPORT = 24f

// Version tag of the icon art, used in icon cache keys.
private const val ICON_CACHE_TAG = "v8"

/** Bottom-nav icons. */
val PicassoNavIconSize = 28.dp

/** Tool-tile icons. */
val PicassoToolIconSize = 48.dp

/** Top bar icons. */
val PicassoTopBarIconSize = 28.dp

/** Small detail/palette icons. */
val PicassoDetailIconSize = 22.dp

private val colorfulCache = mutableMapOf<String, ImageVector>()

// Draws a line of width w as a filled quad, offset along the line's normal.
private fun PathBuilder.thickLine(x1: Float, y1: Float, x2: Float, y2: Float, w: Float = STROKE) {
    val dx = x2 - x1; val dy = y2 - y1
    // Floor on the length keeps the normal division finite when both endpoints coincide; the quad
    // then collapses to a point and draws nothing visible.
    val len = hypot(dx, dy).coerceAtLeast(0.001f)
    // Normal scaled to half the width, so the quad spans w across. Example: dx=4, dy=0, w=2 gives
    // nx=0, ny=1, covering y-1 to y+1.
    val nx = -dy / len * w / 2f; val ny = dx / len * w / 2f
    moveTo(x1 + nx, y1 + ny)
    lineTo(x2 + nx, y2 + ny)
    lineTo(x2 - nx, y2 - ny)
    lineTo(x1 - nx, y1 - ny)
    close()
}

// Closed outline: a thick line from each point to the next, wrapping back to the first.
private fun PathBuilder.thickRing(points: List<Pair<Float, Float>>, w: Float = STROKE) {
    for (i in points.indices) {
        val (x1, y1) = points[i]
        // Modulo links the last point back to the first; a single point yields one zero-length
        // line.
        val (x2, y2) = points[(i + 1) % points.size]
        thickLine(x1, y1, x2, y2, w)
    }
}

private fun PathBuilder.fillPoly(points: List<Pair<Float, Float>>) {
    // An empty list adds no path nodes.
    if (points.isEmpty()) return
    moveTo(points[0].first, points[0].second)
    for (i in 1 until points.size) lineTo(points[i].first, points[i].second)
    close()
}

private fun ImageVector.Builder.inkStroke(
    w: Float = STROKE,
    pathBuilder: PathBuilder.() -> Unit,
) {
    // Single flat ink fill, no outline stroke.
    addPath(
        pathData = PathBuilder().apply(pathBuilder).nodes,
        fill = SolidColor(PicassoPalette.Ink),
        fillAlpha = 1f,
        stroke = null,
        strokeLineWidth = 0f,
        strokeLineMiter = 4f,
    )
}

private fun ImageVector.Builder.facetLine(pathBuilder: PathBuilder.() -> Unit) = inkStroke(FACET, pathBuilder)

private fun ImageVector.Builder.colorFill(color: Color, pathBuilder: PathBuilder.() -> Unit) {
    addPath(
        pathData = PathBuilder().apply(pathBuilder).nodes,
        fill = SolidColor(color),
        fillAlpha = 1f,
        stroke = null,
        strokeLineWidth = 0f,
        strokeLineMiter = 4f,
    )
}
