package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Builder steps for the colourful vector icon: thick lines, filled polygons and thick rings.
private fun PathBuilder.l90() {
    thickLine(10f, 3f, 16f, 20f, 1.8f)
    thickLine(17f, 4f, 8f, 20f, 1.8f)
}

private fun PathBuilder.l91() {
    fillPoly(listOf(9f to 2f, 12f to 2f, 12f to 5f, 9f to 5f))
    fillPoly(listOf(16f to 2f, 19f to 3f, 18f to 6f, 15f to 5f))
}

private fun PathBuilder.l92() {
    fillPoly(listOf(15f to 9f, 21f to 8f, 22f to 20f, 14f to 21f))
}

private fun PathBuilder.l93() {
    // Shares the 21,8 to 22,20 edge with the l92 polygon.
    fillPoly(listOf(21f to 8f, 22f to 20f, 19f to 19f, 18f to 9f))
}

private fun PathBuilder.l94() {
    fillPoly(listOf(15f to 9f, 17f to 6f, 22f to 5f, 21f to 8f))
}

private fun PathBuilder.l95() {
    // Both rings reuse the exact corners of the polygons filled in l92 and l94, so change the
    // lists together or the outlines drift off the fills.
    thickRing(listOf(15f to 9f, 21f to 8f, 22f to 20f, 14f to 21f))
    thickRing(listOf(15f to 9f, 17f to 6f, 22f to 5f, 21f to 8f))
}

private fun PathBuilder.l96() {
    // Each line sits 3 units lower and 0.5 left of the one before, and all share a slope of -1/5.
    thickLine(16f, 12f, 21f, 11f, 1.1f)
    thickLine(15.5f, 15f, 20.5f, 14f, 1.1f)
    thickLine(15f, 18f, 20f, 17f, 1.1f)
}

private fun PathBuilder.l97() {
    fillPoly(listOf(4f to 16f, 15f to 5f, 19f to 9f, 8f to 20f))
}

private fun PathBuilder.l98() {
    fillPoly(listOf(15f to 5f, 19f to 9f, 17f to 7f, 13f to 7f))
}

private fun PathBuilder.l99() {
    fillPoly(listOf(3f to 19f, 8f to 20f, 7f to 22f, 2f to 21f))
}

private fun PathBuilder.l100() {
    // Same corners as the l97 polygon, so this ring outlines that fill.
    thickRing(listOf(4f to 16f, 15f to 5f, 19f to 9f, 8f to 20f))
}

private fun PathBuilder.l101() {
    // Runs along the 8,20 to 19,9 edge of the l97 polygon.
    thickLine(8f, 20f, 19f, 9f, 1.1f)
}

private fun PathBuilder.l102() {
    fillPoly(listOf(10f to 3f, 14f to 3f, 14f to 7f, 10f to 7f))
}

private fun PathBuilder.l103() {
    fillPoly(listOf(4f to 17f, 8f to 17f, 8f to 21f, 4f to 21f))
}

private fun PathBuilder.l104() {
    fillPoly(listOf(16f to 17f, 20f to 17f, 20f to 21f, 16f to 21f))
}

private fun PathBuilder.l105() {
    thickLine(12f, 7f, 6f, 17f, 1.85f)
    thickLine(12f, 7f, 18f, 17f, 1.85f)
}

private fun PathBuilder.l106() {
    fillPoly(listOf(5f to 5f, 19f to 4f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.l107() {
    thickLine(12f, 7f, 12f, 17f, 2.4f)
    thickLine(7f, 12f, 17f, 12f, 2.4f)
}

private fun PathBuilder.l108() {
    // Outlines the l106 polygon; keep both corner lists identical.
    thickRing(listOf(5f to 5f, 19f to 4f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.l109() {
    fillPoly(listOf(6f to 6f, 16f to 5f, 17f to 15f, 7f to 16f))
}

private fun PathBuilder.l110() {
    fillPoly(listOf(6f to 6f, 16f to 5f, 14f to 8f, 8f to 9f))
}

private fun PathBuilder.l111() {
    thickLine(15f, 15f, 21f, 21f, 1.85f)
}

private fun PathBuilder.l112() {
    // Outlines the l109 polygon; keep both corner lists identical.
    thickRing(listOf(6f to 6f, 16f to 5f, 17f to 15f, 7f to 16f))
}

private fun PathBuilder.l113() {
    thickLine(9f, 9f, 13f, 13f, 1.1f)
}

private fun PathBuilder.l114() {
    fillPoly(listOf(9f to 9f, 15f to 9f, 15f to 15f, 9f to 15f))
}

private fun PathBuilder.l115() {
    fillPoly(listOf(9f to 9f, 15f to 9f, 13f to 11f, 11f to 11f))
}

private fun PathBuilder.l116() {
    thickLine(12f, 2f, 12f, 6f, 1.85f)
}

private fun PathBuilder.l117() {
    thickLine(12f, 18f, 12f, 22f, 1.85f)
}

private fun PathBuilder.l118() {
    thickLine(2f, 12f, 6f, 12f, 1.85f)
}

private fun PathBuilder.l119() {
    thickLine(18f, 12f, 22f, 12f, 1.85f)
}

private fun PathBuilder.l120() {
    thickLine(4f, 4f, 8f, 8f, 1.1f)
    thickLine(16f, 4f, 20f, 8f, 1.1f)
    thickLine(4f, 16f, 8f, 20f, 1.1f)
    thickLine(16f, 16f, 20f, 20f, 1.1f)
}

private fun PathBuilder.l121() {
    thickLine(3f, 3f, 3f, 10f, 2.2f)
    thickLine(3f, 3f, 10f, 3f, 2.2f)
    thickLine(3f, 21f, 3f, 14f, 2.2f)
    thickLine(3f, 21f, 10f, 21f, 2.2f)
}

private fun PathBuilder.l122() {
    // Mirror of l121 across x = 12: each x becomes 24 minus x, so 3 turns into 21 and 10 into 14.
    thickLine(21f, 3f, 14f, 3f, 2.2f)
    thickLine(21f, 3f, 21f, 10f, 2.2f)
    thickLine(21f, 21f, 14f, 21f, 2.2f)
    thickLine(21f, 21f, 21f, 14f, 2.2f)
}

private fun PathBuilder.l123() {
    thickLine(6f, 12f, 18f, 12f, 1.6f)
}

private fun PathBuilder.l124() {
    thickLine(8f, 8f, 8f, 16f, 0.9f)
    thickLine(11f, 8f, 11f, 16f, 0.9f)
    thickLine(14f, 8f, 14f, 16f, 0.9f)
}

private fun PathBuilder.l125() {
    thickLine(4f, 20f, 10f, 4f, 1.7f)
}

private fun PathBuilder.l126() {
    // Same segment as l125, shifted 4 right and 1 down.
    thickLine(8f, 21f, 14f, 5f, 1.7f)
}
