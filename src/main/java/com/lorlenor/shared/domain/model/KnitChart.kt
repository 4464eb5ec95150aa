package com.lorlenor.shared.domain.model

/**
 * A knitting chart = ordered rows of cells.
 */
data class KnitChart(
    val title: String = "",
    val inTheRound: Boolean = false,
    val rows: List<ChartRow> = emptyList(),
    val notes: String = "",
) {

    /** Common chart width = max row length across all rows. */
    val width: Int get() = rows.maxOfOrNull { it.cells.size } ?: 0

    /** True if any row has an issue annotation. */
    val hasIssues: Boolean get() = rows.any { it.issues.isNotEmpty() }
}
