package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Drawing blocks for the colourful vector icons: colour fills, ink strokes and facet lines,
// built from polygons, thick lines and thick rings.

private fun PathBuilder.colorfulFill25() {
    // Same quadrilateral as the second ring in colorfulInk27, so that outline traces this fill's
    // edge.
    fillPoly(listOf(4f to 14f, 20f to 13f, 18f to 22f, 6f to 22f))
}

private fun PathBuilder.colorfulFill26() {
    // Right part of the colorfulFill25 shape, cut at x = 12 and sharing its other corners.
    fillPoly(listOf(12f to 14f, 20f to 13f, 18f to 22f, 12f to 22f))
}

private fun PathBuilder.colorfulInk27() {
    thickRing(listOf(7f to 3f, 15f to 2f, 18f to 4f, 18f to 10f, 13f to 12f, 7f to 11f))
    thickRing(listOf(4f to 14f, 20f to 13f, 18f to 22f, 6f to 22f))
    thickLine(9f, 6f, 11f, 7f, 1.1f)
    thickLine(14f, 6f, 16f, 7f, 1.1f)
}

private fun PathBuilder.colorfulFill28() {
    // Matches the ring in colorfulInk35, so a corner moved here must move there too.
    fillPoly(listOf(7f to 3f, 17f to 2f, 18f to 10f, 6f to 10f))
}

private fun PathBuilder.colorfulFill29() {
    // Shares the 17,2 to 18,10 edge with colorfulFill28, and colorfulFacet36 draws its 17,2 to
    // 14,9 side as a line.
    fillPoly(listOf(17f to 2f, 18f to 10f, 14f to 9f, 13f to 4f))
}

private fun PathBuilder.colorfulFill30() {
    thickLine(12f, 10f, 12f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill31() {
    thickLine(12f, 12f, 6f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill32() {
    thickLine(12f, 12f, 18f, 15f, 1.85f)
}

private fun PathBuilder.colorfulFill33() {
    fillPoly(listOf(6f to 15f, 12f to 15f, 10f to 22f, 5f to 21f))
}

private fun PathBuilder.colorfulFill34() {
    fillPoly(listOf(12f to 15f, 18f to 15f, 16f to 22f, 11f to 22f))
}

private fun PathBuilder.colorfulInk35() {
    thickLine(12f, 1f, 12f, 3f, 1.85f)
    thickRing(listOf(7f to 3f, 17f to 2f, 18f to 10f, 6f to 10f))
}

private fun PathBuilder.colorfulFacet36() {
    thickLine(12f, 10f, 5f, 21f, 1.1f)
    thickLine(12f, 10f, 19f, 21f, 1.1f)
    thickLine(4f, 11f, 20f, 11f, 1.1f)
    thickLine(17f, 2f, 14f, 9f, 1.1f)
}

private fun PathBuilder.colorfulFill37() {
    // The colorfulInk40 ring outlines this shape, and colorfulFill38 covers its right side from x
    // = 12.
    fillPoly(listOf(4f to 4f, 20f to 5f, 21f to 20f, 3f to 19f))
}

private fun PathBuilder.colorfulFill38() {
    fillPoly(listOf(12f to 5f, 20f to 5f, 21f to 20f, 12f to 19f))
}

private fun PathBuilder.colorfulFill39() {
    thickLine(6f, 8f, 11f, 8f, 1.85f)
    thickLine(13f, 8f, 18f, 8f, 1.85f)
    thickLine(6f, 13f, 18f, 13f, 1.85f)
    thickLine(6f, 18f, 18f, 18f, 1.85f)
}

private fun PathBuilder.colorfulInk40() {
    thickRing(listOf(4f to 4f, 20f to 5f, 21f to 20f, 3f to 19f))
    thickLine(2f, 12f, 5f, 12f, 1.85f)
    thickLine(19f, 12f, 22f, 12f, 1.85f)
}

private fun PathBuilder.colorfulFacet41() {
    thickLine(12f, 5f, 12f, 19f, 1.1f)
}

private fun PathBuilder.colorfulFill42() {
    // Follows the same 5,20 to 18,5 path as the ink line in colorfulInk46, but 2.2 wide against
    // 1.85.
    thickLine(5f, 20f, 18f, 5f, 2.2f)
}

private fun PathBuilder.colorfulFill43() {
    fillPoly(listOf(5f to 20f, 18f to 5f, 16f to 7f, 7f to 18f))
}

private fun PathBuilder.colorfulFill44() {
    fillPoly(listOf(3f to 18f, 7f to 17f, 8f to 21f, 4f to 22f))
}

private fun PathBuilder.colorfulFill45() {
    fillPoly(listOf(17f to 3f, 20f to 4f, 18f to 7f))
}

private fun PathBuilder.colorfulInk46() {
    thickLine(5f, 20f, 18f, 5f, 1.85f)
    thickRing(listOf(3f to 18f, 7f to 17f, 8f to 21f, 4f to 22f))
}

private fun PathBuilder.colorfulFill47() {
    // The colorfulInk52 ring outlines this shape, and colorfulFill48 is its strip from x = 16 to
    // 20.
    fillPoly(listOf(4f to 8f, 20f to 7f, 20f to 17f, 4f to 18f))
}

private fun PathBuilder.colorfulFill48() {
    fillPoly(listOf(16f to 7f, 20f to 7f, 20f to 17f, 16f to 17f))
}

private fun PathBuilder.colorfulFill49() {
    fillPoly(listOf(4f to 8f, 8f to 5f, 20f to 4f, 20f to 7f, 4f to 8f))
}

private fun PathBuilder.colorfulFill50() {
    thickLine(8f, 10f, 8f, 3f, 1.6f)
}

private fun PathBuilder.colorfulFill51() {
    thickLine(12f, 10f, 12f, 2f, 1.6f)
}

private fun PathBuilder.colorfulInk52() {
    thickRing(listOf(4f to 8f, 20f to 7f, 20f to 17f, 4f to 18f))
    thickLine(6f, 12f, 18f, 11f, 1.1f)
    thickLine(6f, 15f, 18f, 14f, 1.1f)
}

private fun PathBuilder.colorfulFill53() {
    fillPoly(listOf(5f to 3f, 16f to 3f, 19f to 6f, 19f to 21f, 5f to 21f))
}

private fun PathBuilder.colorfulFill54() {
    // Fills the corner cut from colorfulFill53 between 16,3 and 19,6.
    fillPoly(listOf(16f to 3f, 19f to 6f, 16f to 6f))
}

private fun PathBuilder.colorfulFill55() {
    // The three bars share a baseline at y = 17 and rise 5, 8 and 3 units.
    fillPoly(listOf(7f to 17f, 10f to 17f, 10f to 12f, 7f to 12f))
}

private fun PathBuilder.colorfulFill56() {
    fillPoly(listOf(11f to 17f, 14f to 17f, 14f to 9f, 11f to 9f))
}

private fun PathBuilder.colorfulFill57() {
    fillPoly(listOf(15f to 17f, 18f to 17f, 18f to 14f, 15f to 14f))
}
