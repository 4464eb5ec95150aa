package com.lorlenor.app.ui.components

import androidx.compose.ui.graphics.vector.PathBuilder

// Path builders used by buildColorfulVector: each one adds lines, rings or
// filled polygons to the receiving PathBuilder.

private fun PathBuilder.buildColorfulVectorLambda189Lambda127() {
    thickLine(12f, 20f, 18f, 4f, w = 1.7f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda128() {
    thickLine(6f, 14f, 16f, 10f, w = 1.2f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda129() {
    thickLine(4f, 18f, 20f, 18f, w = 1.85f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda130() {
    fillPoly(
        listOf(
            11f to 6f,  13f to 6f, 12f to 18f
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda131() {
    fillPoly(
        listOf(5f to 18f, 9f to 18f, 7f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda132() {
    fillPoly(
        listOf(15f to 18f, 19f to 18f, 17f to 21f))
}

/**
 * Runs down the centre of the Lambda130 triangle, from the midpoint of its top edge (12,6) to its
 * tip (12,18).
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda133() {
    thickLine(12f, 6f, 12f, 18f, w = 1.85f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda134() {
    fillPoly(
        listOf(8f to 4f, 16f to 3f, 15f to 20f, 9f to 21f))
}

/**
 * The first two corners are the top edge of Lambda134, so this piece sits flush on that shape.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda135() {
    fillPoly(listOf(8f to 4f, 16f to 3f, 14f to 9f, 10f to 10f))
}

/**
 * Traces the same four corners as Lambda134, so this outline fits that fill exactly; change both
 * lists together.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda136() {
    thickRing(listOf(8f to 4f, 16f to 3f, 15f to 20f, 9f to 21f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda137() {
    thickLine(9f, 8f,  15f, 7f,  w = 1.1f)
    thickLine(9f, 12f, 15f, 11f, w = 1.1f)
    thickLine(9f, 16f, 15f, 15f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda138() {
    fillPoly(
        listOf(8f to 3f, 18f to 5f, 16f to 20f, 6f to 18f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda139() {
    fillPoly(
        listOf(10f to 3f,12f to 3f, 12f to 6f, 10f to 6f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda140() {
    fillPoly(listOf(9f to 9f, 15f to 10f, 14f to 14f, 8f to 13f))
}

/**
 * The ring repeats Lambda138's corners, and the line follows the top edge of Lambda140, from (9,9)
 * to (15,10).
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda141() {
    thickRing(listOf(8f to 3f, 18f to 5f, 16f to 20f, 6f to 18f))
    thickLine(9f, 9f, 15f, 10f, w=1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda142() {
    fillPoly(listOf(4f to 6f, 20f to 5f, 20f to 19f, 4f to 20f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda143() {
    fillPoly(
        listOf(6f to 14f, 18f to 13f, 14f to 18f, 8f to 18f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda144() {
    fillPoly(
        listOf(15f to 8f, 18f to 8f, 18f to 11f, 15f to 11f)
    )
}

/**
 * Same corners as Lambda142, so the ring outlines that fill.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda145() {
    thickRing(
        listOf(4f to 6f, 20f to 5f, 20f to 19f, 4f to 20f))
}

/**
 * Runs along the top edge of Lambda143, from (6,14) to (18,13).
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda146() {
    thickLine(6f, 14f, 18f, 13f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda147() {
    fillPoly(
        listOf(3f to 13f, 6f to 7f, 11f to 8f, 9f to 14f)
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda148() {
    fillPoly(listOf(13f to 12f, 17f to 7f, 21f to 11f, 16f to 17f))
}

/**
 * Each ring repeats the corners of Lambda147 and Lambda148, in the same order.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda149() {
    thickRing(listOf(3f to 13f, 6f to 7f, 11f to 8f, 9f to 14f))
    thickRing(listOf(13f to 12f, 17f to 7f, 21f to 11f, 16f to 17f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda150() {
    fillPoly(
        listOf(
            4f to 13f, 6f to 9f, 10f to 8f, 12f to 5f,
            16f to 5f, 19f to 8f, 21f  to 10f, 21f to 15f, 4f to 16f,
        )
    )
}

/**
 * Shares the edge from (12,5) to (16,5) with the outline in Lambda150.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda151() {
    fillPoly(listOf(12f to 5f, 16f to 5f, 18f to 9f, 12f to 9f))
}

/**
 * Same nine points as Lambda150; keep the two lists identical.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda152() {
    thickRing(
        listOf(
            4f to 13f, 6f to 9f, 10f to 8f, 12f to 5f,
            16f to 5f, 19f to 8f, 21f to 10f, 21f to 15f, 4f to 16f,
        )
    )
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda153() {
    thickLine(8f, 12f, 18f, 12f, w = 1.1f)
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda154() {
    fillPoly(listOf(5f to 5f, 19f to 5f, 19f to 19f, 5f to 19f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda155() {
    fillPoly(
        listOf(
            12f to 7f, 16f to 11f, 13f to 11f, 13f to 14f, 11f to 14f,
            11f to 11f, 8f to 11f,
        )
    )
}

/**
 * Lambda155 mirrored about y = 12 (y becomes 24 - y, so the tip moves from 7 to 17), with the
 * points listed in the opposite turning order.
 */
private fun PathBuilder.buildColorfulVectorLambda189Lambda156() {
    fillPoly(listOf(12f to 17f, 8f to 13f, 11f to 13f, 11f to 10f, 13f to 10f, 13f to 13f, 16f to 13f,))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda157() {
    thickRing(listOf(5f to 5f, 19f to 5f, 19f to 19f, 5f to 19f))
}

private fun PathBuilder.buildColorfulVectorLambda189Lambda158() {
    fillPoly(
        listOf(
            3f to 5f, 21f to 4f, 21f to 15f, 10f to 15f, 6f to 20f, 7f to 15f, 3f to 15f,
        )
    )
}
