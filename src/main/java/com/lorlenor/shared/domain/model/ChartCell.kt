package com.lorlenor.shared.domain.model

/**
 * Cells count as outside a repeat unless inRepeat is set.
 */
data class ChartCell(
    val stitch: ChartStitch,
    val inRepeat: Boolean = false,
) {
    /** KnitChartDsl marks repeat cells under this name. */
    fun copy(isRepeat: Boolean): ChartCell = copy(inRepeat = isRepeat)
}
