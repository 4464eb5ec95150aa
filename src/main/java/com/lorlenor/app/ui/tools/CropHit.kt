/*
 * Labels which part of a crop region a hit lands on: a corner, an edge or the body.
 */
package com.lorlenor.app.ui.tools

private enum class CropHit {
    CornerTL,
    CornerTR,
    CornerBL,
    CornerBR,
    EdgeL,
    EdgeT,
    EdgeR,
    EdgeB,
    Body,
}
