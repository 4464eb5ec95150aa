/*
 * Holds one labelled chart row's cells, side flag and issue messages.
 */
package com.lorlenor.shared.domain.model

data class ChartDisplayRow(
    val label: String,
    val isRightSide: Boolean,
    val cellsLeftToRight: List<ChartCell>,
    val issues: List<String>,
)
