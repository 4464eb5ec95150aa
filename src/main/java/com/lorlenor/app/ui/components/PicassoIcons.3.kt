package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Colour-fill and ink-stroke steps of the colourful vector icons; thickRing is called with its default width.
internal fun PathBuilder.colorfulShape2() = fillPoly(listOf(4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f))
internal fun PathBuilder.colorfulShape3() = fillPoly(listOf(12f to 3f, 18f to 6f, 16f to 12f, 12f to 10f, 10f to 6f))
internal fun PathBuilder.colorfulShape4() = fillPoly(listOf(6f to 18f, 12f to 21f, 18f to 18f, 14f to 16f, 8f to 16f))

internal fun PathBuilder.colorfulInk5() {
    // Traces the same octagon that colorfulShape2 fills, so vertex edits must be made in both
    // places.
    thickRing(listOf(4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f))
    thickLine(5f, 9f, 19f, 9f, 1.1f); thickLine(5f, 13f, 19f, 13f, 1.1f)
    thickLine(7f, 17f, 17f, 17f, 1.1f)
}
internal fun PathBuilder.colorfulShape6() = thickLine(7f, 19f, 3f, 22f, 1.85f)
internal fun PathBuilder.colorfulShape7() = fillPoly(listOf(2f to 5f, 11f to 3f, 11f to 21f, 2f to 19f))
internal fun PathBuilder.colorfulShape8() = fillPoly(listOf(12f to 3f, 22f to 5f, 22f to 19f, 12f to 21f))
/**
 * This strip spans x 11 to 13, covering the gap between colorfulShape7 (ends at x 11) and
 * colorfulShape8 (starts at x 12).
 */
internal fun PathBuilder.colorfulShape9() = fillPoly(listOf(11f to 3f, 13f to 3f, 13f to 21f, 11f to 21f))
internal fun PathBuilder.colorfulShape10() { fillPoly(listOf(14f to 7f, 17f to 7f, 17f to 10f, 14f to 10f)); fillPoly(listOf(18f to 11f, 21f to 11f, 21f to 14f, 18f to 14f)) }
/**
 * Mirror of colorfulShape10: the same two 3×3 squares with their columns swapped, so the two calls
 * fill complementary cells of one 2×2 checker.
 */
internal fun PathBuilder.colorfulShape11() { fillPoly(listOf(18f to 7f, 21f to 7f, 21f to 10f, 18f to 10f)); fillPoly(listOf(14f to 11f, 17f to 11f, 17f to 14f, 14f to 14f)) }

internal fun PathBuilder.colorfulInk12() {
    // These outlines repeat the quads of colorfulShape7 and colorfulShape8 vertex for vertex.
    thickRing(listOf(2f to 5f, 11f to 3f, 11f to 21f, 2f to 19f))
    thickRing(listOf(12f to 3f, 22f to 5f, 22f to 19f, 12f to 21f))
    thickLine(4f, 8f, 9f, 8f, 1.1f); thickLine(4f, 12f, 9f, 12f, 1.1f)
}

internal fun PathBuilder.colorfulShape13() = fillPoly(listOf(8f to 6f, 16f to 6f, 18f to 10f, 16f to 21f, 8f to 21f, 6f to 10f))
/**
 * Reuses the right-hand edge of colorfulShape13 (16,6 to 18,10 to 16,21) so the two fills meet
 * without a gap.
 */
internal fun PathBuilder.colorfulShape14() = fillPoly(listOf(16f to 6f, 18f to 10f, 16f to 21f, 14f to 18f, 14f to 8f))
internal fun PathBuilder.colorfulShape15() = fillPoly(listOf(9f to 6f, 15f to 6f, 14f to 9f, 10f to 9f))

internal fun PathBuilder.colorfulInk16() {
    fillPoly(listOf(3f to 9f, 7f to 8f, 7f to 14f, 3f to 15f))
    fillPoly(listOf(17f to 8f, 21f to 9f, 21f to 15f, 17f to 14f))
}

internal fun PathBuilder.colorfulInk17() {
    // The three rings repeat the fills of colorfulShape13 and colorfulInk16.
    thickRing(listOf(8f to 6f, 16f to 6f, 18f to 10f, 16f to 21f, 8f to 21f, 6f to 10f))
    thickRing(listOf(3f to 9f, 7f to 8f, 7f to 14f, 3f to 15f))
    thickRing(listOf(17f to 8f, 21f to 9f, 21f to 15f, 17f to 14f))
    thickLine(10f, 12f, 14f, 12f, 1.1f); thickLine(10f, 16f, 14f, 16f, 1.1f)
}

internal fun PathBuilder.colorfulShape18() { thickLine(5f, 4f, 14f, 14f, 2.1f); thickLine(19f, 4f, 10f, 14f, 2.1f) }
internal fun PathBuilder.colorfulShape19() { fillPoly(listOf(4f to 3f, 7f to 3f, 7f to 6f, 4f to 6f)); fillPoly(listOf(17f to 3f, 20f to 3f, 20f to 6f, 17f to 6f)) }
internal fun PathBuilder.colorfulShape20() = fillPoly(listOf(5f to 16f, 10f to 16f, 10f to 21f, 5f to 21f))
internal fun PathBuilder.colorfulShape21() = fillPoly(listOf(14f to 16f, 19f to 16f, 19f to 21f, 14f to 21f))
internal fun PathBuilder.colorfulInk22() {
    thickLine(5f, 4f, 12f, 12f, 1.85f); thickLine(19f, 4f, 12f, 12f, 1.85f)
    thickRing(listOf(5f to 16f, 10f to 16f, 10f to 21f, 5f to 21f))
    thickRing(listOf(14f to 16f, 19f to 16f, 19f to 21f, 14f to 21f))
}
internal fun PathBuilder.colorfulShape23() = fillPoly(listOf(7f to 3f, 15f to 2f, 17f to 9f, 13f to 12f, 7f to 11f))
/**
 * Shares the 15,2 and 13,12 vertices with colorfulShape23.
 */
internal fun PathBuilder.colorfulShape24() = fillPoly(listOf(15f to 2f, 18f to 4f, 18f to 10f, 13f to 12f))
