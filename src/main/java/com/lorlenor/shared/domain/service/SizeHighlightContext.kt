/*
 * Groups size labels, the chosen label, its measure and value pairs, excluded values and a yarn
 * hint.
 */
package com.lorlenor.shared.domain.service

data class SizeHighlightContext(
    val sizeLabels: List<String>,
    val selectedLabel: String,
    val measuresForSelected: List<MeasureValue>,
    val excludeValues: Set<String>,
    val yarnHint: String = "",
) {
    data class MeasureValue(val measure: String, val value: String)
}
