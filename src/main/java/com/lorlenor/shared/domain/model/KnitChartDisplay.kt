package com.lorlenor.shared.domain.model

/**
 * The chart cells that start a grid column group.
 *
 * A cable cell covers `span` (at least 1) columns, so the cells after it
 * within that span are skipped. Non-cable cells are kept, so `primary()` of a
 * cable-free row equals the row itself.
 */
fun List<ChartCell>.primary(): List<ChartCell> {
    if (isEmpty()) return this
    val out = mutableListOf<ChartCell>()
    var idx = 0
    while (idx < size) {
        val cell = this[idx]
        out.add(cell)
        // A span of zero or less counts as 1, so idx always advances and the loop ends.
        val span = cell.stitch.span.coerceAtLeast(1)
        // For example, a cable with span 3 followed by two cells and then k gives [cable, k].
        idx += if (cell.stitch.isCable) span else 1
    }
    return out
}

/**
 * The chart rows as displayed: the last stored row on top, and the cells of
 * right-side rows in a flat (non in-the-round) chart reversed. Pure view
 * mapping only — stored rows are never modified.
 */
fun KnitChart.displayRows(): List<ChartDisplayRow> =
    rows.map { row ->
        val driving = if (row.isRightSide && !inTheRound) row.cells.asReversed() else row.cells
        // asReversed gives a reversed view, so the stored cell list is not copied or changed.
        ChartDisplayRow(row.label, row.isRightSide, driving, row.issues)
    }.asReversed()
