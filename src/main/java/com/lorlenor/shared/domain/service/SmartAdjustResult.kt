/*
 * Bundles cast-on stitch and row counts, per-size diagram entries and a note.
 */
package com.lorlenor.shared.domain.service

import com.lorlenor.shared.domain.model.PatternSizeEntry

data class SmartAdjustResult(
    val castOnStitches: Int,
    val knitRows: Int,
    val diagramSizes: List<PatternSizeEntry>,
    val note: String,
)
