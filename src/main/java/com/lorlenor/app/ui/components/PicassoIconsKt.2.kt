package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Drawing steps for the colourful vector icons: each one traces ink strokes, filled
// polygons or thick lines onto a PathBuilder, on a 24-unit grid.

// Page outline with a clipped top-right corner and a heading line.
private fun PathBuilder.pageInk() {
    // The 16 to 19 step cuts a 3-unit diagonal off the top-right corner.
    thickRing(listOf(5f to 3f, 16f to 3f, 19f to 6f, 19f to 21f, 5f to 21f))
    thickLine(7f, 6f, 14f, 6f, 1.1f)
}

// Full-height vertical stripe at x with width w.
private fun PathBuilder.stripeFill(x: Float, w: Float) {
    thickLine(x, 3f, x, 21f, w)
}

private fun PathBuilder.diagonalFacet() {
    thickLine(3f, 8f, 21f, 10f, 1.1f)
}

private fun PathBuilder.sheetFill() {
    fillPoly(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

private fun PathBuilder.cornerSquareFill() {
    fillPoly(listOf(3f to 3f, 9f to 3f, 9f to 9f, 3f to 9f))
}

private fun PathBuilder.crossStrokeFill() {
    thickLine(10f, 10f, 14f, 14f, 1.85f)
}

private fun PathBuilder.crossBackStrokeFill() {
    thickLine(14f, 10f, 10f, 14f, 1.85f)
}

private fun PathBuilder.sheetInk() {
    // Same four corners as sheetFill and chevronSheetFill; change them together so the outline
    // stays on the fill.
    thickRing(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

// Two horizontal and two vertical lines splitting the tile into a 3x3 grid.
private fun PathBuilder.gridFacet() {
    thickLine(3f, 9f, 21f, 9f, 1.1f)
    thickLine(3f, 15f, 21f, 15f, 1.1f)
    thickLine(9f, 3f, 9f, 21f, 1.1f)
    thickLine(15f, 3f, 15f, 21f, 1.1f)
}

private fun PathBuilder.cardFill() {
    fillPoly(listOf(4f to 5f, 20f to 4.5f, 20.5f to 19.5f, 3.5f to 20f))
}

private fun PathBuilder.textLinesFill() {
    thickLine(7f, 9f, 17f, 9f, 2.2f)
    thickLine(7f, 13f, 14f, 13f, 2.2f)
    thickLine(7f, 17f, 16f, 17f, 2.2f)
}

private fun PathBuilder.plusFill() {
    thickLine(16f, 7f, 16f, 11f, 2f)
    thickLine(14f, 9f, 18f, 9f, 2f)
}

private fun PathBuilder.cardInk() {
    // Must keep cardFill's vertex list, or the outline drifts off the card.
    thickRing(listOf(4f to 5f, 20f to 4.5f, 20.5f to 19.5f, 3.5f to 20f))
}

// Slightly skewed small tile with its top-left corner at (x, y).
private fun PathBuilder.tileFill(x: Float, y: Float) {
    // Same skew as the rings in tileGridInk, so calling this with x, y = 3, 9.5 or 16 fills
    // exactly one outlined tile.
    fillPoly(listOf(x to y, x + 5.5f to 0.5f + y, x + 5f to 5.5f + y, x to 5f + y))
}

// Outlines of a 3x3 grid of tiles, crossed by one diagonal.
private fun PathBuilder.tileGridInk() {
    for (row in 0 until 3) {
        for (col in 0 until 3) {
            val x = col * 6.5f + 3f
            val y = row * 6.5f + 3f
            // Step is 6.5 on 5 to 5.5-unit tiles, leaving a gap of 1 to 1.5 units; col 2 gives x =
            // 16, so the skewed top-right corner reaches 21.5, just past the 21 edge.
            thickRing(listOf(x to y, x + 5.5f to 0.5f + y, x + 5f to 5.5f + y, x to 5f + y), 1.1f)
        }
    }
    thickLine(3f, 3f, 21f, 21f, 1.1f)
}

private fun PathBuilder.chevronSheetFill() {
    fillPoly(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
}

private fun PathBuilder.chevronTopLeftFill() {
    thickLine(5f, 6f, 9f, 12f, 1.8f)
    thickLine(13f, 6f, 9f, 12f, 1.8f)
}

private fun PathBuilder.chevronTopRightFill() {
    thickLine(11f, 8f, 15f, 14f, 1.8f)
    thickLine(19f, 8f, 15f, 14f, 1.8f)
}

private fun PathBuilder.chevronBottomFill() {
    thickLine(5f, 13f, 9f, 19f, 1.8f)
    thickLine(13f, 13f, 9f, 19f, 1.8f)
}

private fun PathBuilder.chevronSheetInk() {
    thickRing(listOf(3f to 3f, 21f to 4f, 21f to 21f, 3f to 20f))
    // Repeats the chevron fill coordinates at 1.1 width, so the ink runs down the middle of each
    // 1.8-wide fill stroke.
    thickLine(5f, 6f, 9f, 12f, 1.1f)
    thickLine(13f, 6f, 9f, 12f, 1.1f)
    thickLine(11f, 8f, 15f, 14f, 1.1f)
    thickLine(19f, 8f, 15f, 14f, 1.1f)
    thickLine(5f, 13f, 9f, 19f, 1.1f)
    thickLine(13f, 13f, 9f, 19f, 1.1f)
}

// Four pinwheel blades meeting at the centre (12, 12).
private fun PathBuilder.pinwheelTopFill() {
    fillPoly(listOf(9f to 3f, 15f to 3f, 17f to 9f, 12f to 12f, 7f to 9f))
}

private fun PathBuilder.pinwheelRightFill() {
    fillPoly(listOf(15f to 7f, 21f to 9f, 21f to 15f, 15f to 17f, 12f to 12f))
}

private fun PathBuilder.pinwheelBottomFill() {
    fillPoly(listOf(15f to 15f, 17f to 21f, 9f to 21f, 7f to 15f, 12f to 12f))
}

private fun PathBuilder.pinwheelLeftFill() {
    fillPoly(listOf(3f to 9f, 9f to 7f, 12f to 12f, 7f to 17f, 3f to 15f))
}

private fun PathBuilder.centerSquareFill() {
    fillPoly(listOf(10f to 10f, 14f to 10f, 14f to 14f, 10f to 14f))
}

// Octagon outline around a small centre square.
private fun PathBuilder.octagonInk() {
    thickRing(listOf(9f to 3f, 15f to 3f, 21f to 9f, 21f to 15f, 15f to 21f, 9f to 21f, 3f to 15f, 3f to 9f))
    thickRing(listOf(10f to 10f, 14f to 10f, 14f to 14f, 10f to 14f))
}

private fun PathBuilder.skeinFill() {
    fillPoly(listOf(2f to 13f, 4f to 7f, 8f to 4f, 12f to 5f, 14f to 10f, 13f to 16f, 9f to 19f, 4f to 17f))
}

private fun PathBuilder.skeinHighlightFill() {
    // Shares the skein's top-right vertices (8,4), (12,5) and (14,10), so the highlight hugs that
    // edge.
    fillPoly(listOf(8f to 4f, 12f to 5f, 14f to 10f, 11f to 12f, 7f to 9f))
}

private fun PathBuilder.skeinShadowFill() {
    // Shares the skein's bottom vertices (4,17), (9,19) and (13,16).
    fillPoly(listOf(4f to 17f, 9f to 19f, 13f to 16f, 11f to 18f, 6f to 18f))
}

// Skein outline with three wound strands across it.
private fun PathBuilder.skeinInk() {
    thickRing(listOf(2f to 13f, 4f to 7f, 8f to 4f, 12f to 5f, 14f to 10f, 13f to 16f, 9f to 19f, 4f to 17f))
    thickLine(3f, 10f, 13f, 9f, 1.1f)
    thickLine(3f, 14f, 12f, 13f, 1.1f)
    thickLine(5f, 17f, 11f, 16f, 1.1f)
}

private fun PathBuilder.yarnTailFill() {
    // Starts at (5,18), beside the skein's bottom-left edge, and runs out to (2,21).
    thickLine(5f, 18f, 2f, 21f, 1.85f)
}
