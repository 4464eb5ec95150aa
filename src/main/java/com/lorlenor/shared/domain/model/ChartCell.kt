package com.lorlenor.shared.domain.model

/**
 * Cells count as outside a repeat unless inRepeat is set.
 */
data class ChartCell(
    val stitch: ChartStitch,
    val inRepeat: Boolean = false,
)
