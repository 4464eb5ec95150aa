package com.lorlenor.shared.domain.model

/** 一个图解行。 */
data class ChartRow(
    val label: String,
    val cells: List<ChartCell>,
    val isRightSide: Boolean = true,
    val issues: List<String> = emptyList(),
) {
    /**
     * Totals are summed over cells.primary() rather than every cell, and are recomputed on each
     * read.
     */
    val consume: Int get() = cells.primary().sumOf { it.stitch.consume }
    val produce: Int get() = cells.primary().sumOf { it.stitch.produce }
}
