package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Path bodies for the colour-fill, ink-stroke and facet-line layers of the colourful vector icons.
// Members used here but declared elsewhere in the file:
//   private fun PathBuilder.thickLine(x1: Float, y1: Float, x2: Float, y2: Float, w: Float)
//   private fun PathBuilder.thickRing(points: List<Pair<Float, Float>>, w: Float = ...)
//   private fun PathBuilder.fillPoly(points: List<Pair<Float, Float>>)

private fun PathBuilder.speechBubbleTextLines() {
    thickLine(7f, 8f, 17f, 8f, 1.5f)
    thickLine(7f, 11f, 14f, 11f, 1.5f)
}

private fun PathBuilder.speechBubbleOutline() {
    // The tail leaves the body at (10,15), dips to (6,20) and returns at (7,15).
    thickRing(
        listOf(
            3f to 5f, 21f to 4f, 21f to 15f, 10f to 15f, 6f to 20f, 7f to 15f, 3f to 15f
        )
    )
}

private fun PathBuilder.octagonFill() {
    fillPoly(
        listOf(
            4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f
        )
    )
}

private fun PathBuilder.infoMarkFill() {
    // dot above a vertical bar
    fillPoly(listOf(11f to 6f, 13f to 6f, 13f to 8f, 11f to 8f))
    // Both rectangles span x 11..13, centred on 12; the dot is 2 units tall, the bar 7.
    fillPoly(listOf(11f to 10f, 13f to 10f, 13f to 17f, 11f to 17f))
}

private fun PathBuilder.octagonOutline() {
    // Same eight vertices as octagonFill; change both together or the ring drifts off the fill
    // edge.
    thickRing(
        listOf(
            4f to 12f, 6f to 6f, 12f to 3f, 18f to 6f, 20f to 12f, 18f to 18f, 12f to 21f, 6f to 18f
        )
    )
}

private fun PathBuilder.starFill() {
    fillPoly(
        listOf(
            12f to 2f, 14f to 9f, 21f to 9f, 15f to 13f, 17f to 21f,
            12f to 16f, 7f to 21f, 9f to 13f, 3f to 9f, 10f to 9f
        )
    )
}

private fun PathBuilder.starTopFacetFill() {
    // Reuses the star apex (12,2) and inner points (14,9) and (10,9), closing at (12,11) to stay
    // inside starFill.
    fillPoly(listOf(12f to 2f, 14f to 9f, 12f to 11f, 10f to 9f))
}

private fun PathBuilder.starOutline() {
    // Must stay identical to the starFill vertex list so the ring covers the fill edge.
    thickRing(
        listOf(
            12f to 2f, 14f to 9f, 21f to 9f, 15f to 13f, 17f to 21f,
            12f to 16f, 7f to 21f, 9f to 13f, 3f to 9f, 10f to 9f
        )
    )
}

private fun PathBuilder.gemFill() {
    fillPoly(listOf(12f to 2f, 21f to 8f, 18f to 20f, 6f to 20f, 3f to 8f))
}

private fun PathBuilder.gemUpperFacetFill() {
    fillPoly(listOf(12f to 2f, 21f to 8f, 16f to 10f, 12f to 6f))
}

private fun PathBuilder.gemInnerFacetFill() {
    fillPoly(listOf(8f to 10f, 16f to 10f, 15f to 16f, 9f to 16f))
}

private fun PathBuilder.gemCenterFill() {
    fillPoly(listOf(11f to 7f, 13f to 7f, 13f to 9f, 11f to 9f))
}

private fun PathBuilder.gemOutline() {
    thickRing(listOf(12f to 2f, 21f to 8f, 18f to 20f, 6f to 20f, 3f to 8f))
    // Traces the same quad as gemInnerFacetFill.
    thickRing(listOf(8f to 10f, 16f to 10f, 15f to 16f, 9f to 16f))
}

private fun PathBuilder.boxFrontFill() {
    fillPoly(listOf(4f to 4f, 16f to 3f, 17f to 17f, 5f to 18f))
}

private fun PathBuilder.boxSideFill() {
    fillPoly(listOf(16f to 3f, 20f to 5f, 21f to 15f, 17f to 17f))
}

private fun PathBuilder.cornerTileFill() {
    fillPoly(listOf(14f to 14f, 21f to 13f, 22f to 21f, 15f to 22f))
}

private fun PathBuilder.boxOutline() {
    thickRing(listOf(4f to 4f, 16f to 3f, 17f to 17f, 5f to 18f))
    // The inner ring uses a 1.1 width in place of the default.
    thickRing(listOf(7f to 7f, 13f to 6.5f, 13.5f to 13.5f, 7.5f to 14f), 1.1f)
}

private fun PathBuilder.boxFacetLines() {
    // Retraces the edge that boxSideFill shares with boxFrontFill, from (16,3) to (17,17).
    thickLine(16f, 3f, 17f, 17f, 1.1f)
    thickLine(6f, 10f, 14f, 9.5f, 1.1f)
}

private fun PathBuilder.tiltedCardFill() {
    fillPoly(listOf(3f to 7f, 18f to 4f, 21f to 17f, 5f to 20f))
}

private fun PathBuilder.tiltedCardEdgeFill() {
    // Shares the (18,4)–(21,17) edge with tiltedCardFill, so this band sits flush on the card's
    // right side.
    fillPoly(listOf(18f to 4f, 21f to 17f, 17f to 16f, 15f to 6f))
}

private fun PathBuilder.tiltedCardInnerFill() {
    fillPoly(listOf(7f to 8f, 14f to 7f, 15f to 16f, 8f to 17f))
}

private fun PathBuilder.leftTabFill() {
    fillPoly(listOf(2f to 10f, 5f to 9f, 5f to 14f, 2f to 15f))
}

private fun PathBuilder.tiltedCardOutline() {
    thickRing(listOf(3f to 7f, 18f to 4f, 21f to 17f, 5f to 20f))
    thickRing(listOf(7f to 8f, 14f to 7f, 15f to 16f, 8f to 17f))
}

private fun PathBuilder.arrowLines() {
    thickLine(11f, 9f, 11f, 15f, 1.1f)
    thickLine(9f, 12f, 13f, 10f, 1.1f)
    thickLine(9f, 12f, 13f, 14f, 1.1f)
}

/**
 * Each bar is 5 units tall with a 1-unit gap; left edges span 4–9, 10–15, 16–21.
 */
private fun PathBuilder.topBarFill() {
    fillPoly(listOf(3f to 4f, 20f to 3f, 20f to 8f, 3f to 9f))
}

private fun PathBuilder.middleBarFill() {
    fillPoly(listOf(5f to 10f, 21f to 9f, 21f to 14f, 5f to 15f))
}

private fun PathBuilder.bottomBarFill() {
    fillPoly(listOf(4f to 16f, 19f to 15f, 19f to 20f, 4f to 21f))
}
