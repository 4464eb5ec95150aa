/*
 * Stitch pipeline sizes; tile width and height add PADDING on both sides of PITCH and HEIGHT.
 */
package com.lorlenor.app.ui.tools.stockinette

/** Geometry constants for the stitch pipeline. */
object StockinetteGeom {
    const val PITCH = 66
    val TILE_H get() = HEIGHT + 2 * PADDING   // 132
    const val PADDING = 14
    const val VARIANTS = 8
    val TILE_W get() = PITCH + 2 * PADDING   // 94
    const val HEIGHT = 104
}
