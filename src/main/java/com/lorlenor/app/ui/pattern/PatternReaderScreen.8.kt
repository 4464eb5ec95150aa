package com.lorlenor.app.ui.pattern

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** Offset of a ruler hit strip that starts at the page's **left** edge and is centred vertically on [centerY]. */
internal fun rulerHitStripLeftOffset(
    layout: ScaledPageLayout,
    centerY: Float,
    hitPx: Int,
    @Suppress("UNUSED_PARAMETER") density: Density,
): IntOffset = IntOffset(
    x = layout.left.roundToInt(),
    y = (centerY - hitPx / 2f).roundToInt(),
)

/**
 * Offset of a ruler hit strip that starts at the page's **top** edge and is centred horizontally on [centerX].
 * Same centering logic as [rulerHitStripLeftOffset] but on the horizontal axis.
 */
internal fun rulerHitStripTopOffset(
    centerX: Float,
    hitPx: Int,
    layout: ScaledPageLayout,
    @Suppress("UNUSED_PARAMETER") density: Density,
): IntOffset = IntOffset(
    x = (centerX - hitPx / 2f).roundToInt(),
    y = layout.top.roundToInt(),
)

/**
 * Scales the page by [zoom], centres it in the viewport and shifts it by [panOffset].
 * Returns `null` when either size is empty.
 */
private fun scaledPageLayoutInViewport(
    pageSize: IntSize,
    viewportSize: IntSize,
    zoom: Float,
    panOffset: Offset,
): ScaledPageLayout? {
    // An empty page or viewport is rejected here, so it never yields a zero-size layout.
    if (pageSize.width <= 0 || pageSize.height <= 0 || viewportSize.width <= 0 || viewportSize.height <= 0) {
        return null
    }
    val scaledW = pageSize.width * zoom
    val scaledH = pageSize.height * zoom
    // Centre minus half the scaled size, then pan. Viewport 1000, page 400 at zoom 2: scaledW 800,
    // left = 500 − 400 = 100, or 130 with pan.x 30.
    val left = (viewportSize.width / 2f) - (scaledW / 2f) + panOffset.x
    val top = (viewportSize.height / 2f) - (scaledH / 2f) + panOffset.y
    return ScaledPageLayout(left = left, top = top, width = scaledW, height = scaledH)
}

/**
 * Maps a viewport-space pixel coordinate to a 0–1 normalised position on the page.
 * Returns `null` when [position] falls outside the scaled page bounds.
 */
private fun viewportToPageNorm(position: Offset, layout: ScaledPageLayout): Offset? {
    // Both edges are inclusive, so a point exactly on the right or bottom edge maps to 1.0 rather
    // than null.
    if (position.x < layout.left || position.x > layout.left + layout.width) return null
    if (position.y < layout.top || position.y > layout.top + layout.height) return null
    // With left 100 and width 800, x 500 maps to 0.5.
    return Offset(
        (position.x - layout.left) / layout.width,
        (position.y - layout.top) / layout.height,
    )
}
