/*
 * Holds target bust and length, suggested stitch and row counts, and notes.
 */
package com.lorlenor.shared.domain.model

data class StitchAdjustResult(
    val targetBustCm: Double,
    val targetLengthCm: Double,
    val suggestedStitches: Int,
    val suggestedRows: Int,
    val notes: String
)
